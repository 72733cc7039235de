package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/** Bluetooth link (JSR-82): one phone serves the game over btspp and waits, the other finds it and
 * joins. Once linked both speak the chunk protocol of the server link.
 */
public final class BtConnection extends ChatConnection implements DiscoveryListener {

	/** Service class of the game. **/
	static final UUID GAME = new UUID("5a1c0e8e2b4d4f6a9c3e7d1b0f2a4c6e", false);

	private LocalDevice local;
	private StreamConnectionNotifier server = null;
	/** Devices found by the last inquiry. **/
	private Vector devices = new Vector();
	private String serviceUrl;

	public BtConnection(GameController _owner) throws IOException {
		super(_owner);
		// Throws when the phone has no Bluetooth.
		local = LocalDevice.getLocalDevice();
	}

	public final int linkType() {
		return 7;
	}

	public final int getStatus() {
		return state;
	}

	/** Create game: serves it and waits for one peer in the background. **/
	public final int createGame() {
		try {
			// GIAC discoverability lets the joining phone's general inquiry find this device.
			local.setDiscoverable(DiscoveryAgent.GIAC);
			server = (StreamConnectionNotifier)Connector.open("btspp://localhost:"+GAME.toString()+";name=game");
		} catch(IOException _xx) {
			MessageBox.appendLog("\n bt serve: "+_xx.toString());
			return 9;
		}
		// gameStatus is 1 on the serving side and 2 on the joining side.
		GameController.gameStatus = 1;
		new Thread() {
			public final void run() {
				try {
					// acceptAndOpen blocks this thread until a peer connects. Any failure ends the
					// thread without a log.
					connection = server.acceptAndOpen();
					// One peer only.
					server.close();
					link();
				} catch(Exception _xx) { }
			}
		}.start();
		// 0: the board opens in its waiting state.
		return 0;
	}

	/** Join game: device inquiry; the devices found are listed when it completes. **/
	public final int joinGame() {
		devices.removeAllElements();
		try {
			local.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
		} catch(IOException _xx) {
			MessageBox.appendLog("\n bt inquiry: "+_xx.toString());
			return 9;
		}
		return 0;
	}

	/** Opens the link to the game service of the device with this address. **/
	public final void connect(String address) throws IOException {
		// Cleared so that a URL from an earlier search cannot be used for this address.
		serviceUrl = null;
		for(int i=0; i<devices.size(); i++) {
			RemoteDevice device = (RemoteDevice)devices.elementAt(i);
			if(device.getBluetoothAddress().equals(address)) {
				synchronized(this) {
					// searchServices starts inside the lock. serviceSearchCompleted is
					// synchronized, so its notifyAll cannot arrive before wait() releases the
					// lock.
					local.getDiscoveryAgent().searchServices(null, new UUID[] { GAME }, device, this);
					try { wait(); } catch(InterruptedException _xx) { }
				}
			}
		}
		if(serviceUrl==null)
			throw new IOException("no game on "+address);
		connection = (StreamConnection)Connector.open(serviceUrl);
		GameController.gameStatus = 2;
		link();
	}

	/** Both ends announce themselves, then a reader and a writer run until the link ends. **/
	private void link() throws IOException {
		openStreams();
		// state must be 2 before the threads start, because both loop only while it holds.
		state = 2;
		sendNickname();
		readerThread = new Thread() {
			public final void run() {
				// The joining side's board is built once connect() returns: read from then on.
				while(!GameController.running && state==2) {
					try { Thread.sleep(100); } catch(InterruptedException _xx) { }
				}
				BtConnection.this.run();
			}
		};
		readerThread.start();
		new Thread() {
			public final void run() {
				try {
					while(state==2) {
						synchronized(sendQueue) {
							// Flushing under the sendQueue lock keeps other threads from adding to
							// the queue while it is written.
							sendQueue.flushTo(output);
							// The leave request (quit) is the last thing sent.
							if(closing)
								state = 1;
						}
						output.flush();
						Thread.sleep(50);
					}
				} catch(Exception _xx) { }
				// Whichever way the writer ends, the streams and the connection are closed.
				close();
			}
		}.start();
	}

	public final void disconnect() {
		// The reader thread itself (peer left or link lost) must not wait for its own end.
		if(state==2 && Thread.currentThread()!=readerThread)
			quit();
		state = 1;
		// Closing the notifier also ends a pending acceptAndOpen with an exception, which the
		// accept thread ignores.
		try { if(server!=null) server.close(); } catch(IOException _xx) { }
		close();
	}

	private void close() {
		// Each close has its own try, so a null or failing stream does not skip the rest.
		try { input.close(); } catch(Exception _xx) { }
		try { output.close(); } catch(Exception _xx) { }
		try { connection.close(); } catch(Exception _xx) { }
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass type) {
		devices.addElement(device);
	}

	public final void inquiryCompleted(int type) {
		Vector names = new Vector();
		Vector addresses = new Vector();
		for(int i=0; i<devices.size(); i++) {
			RemoteDevice device = (RemoteDevice)devices.elementAt(i);
			String name;
			try {
				name = device.getFriendlyName(false);
			} catch(IOException _xx) {
				// When the name cannot be read, the address is shown in its place.
				name = device.getBluetoothAddress();
			}
			names.addElement(name);
			addresses.addElement(device.getBluetoothAddress());
		}
		// names and addresses are parallel: index i of each belongs to the same device.
		owner.showList(names, addresses);
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		// Only the first record is used; a later callback in the same search replaces the URL.
		serviceUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public final synchronized void serviceSearchCompleted(int transID, int respCode) {
		notifyAll();
	}
}
