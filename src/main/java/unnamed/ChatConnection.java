/*
 * Abstract base for a chat and game link that exchanges tag-length-value chunks over a stream
 * connection. Outgoing requests go through the static sendQueue, always under a lock on it: a
 * session-id chunk (tag 3) when needed, a tag-4 command code, then the payload chunks. Incoming
 * data is parsed by readChunks, which run calls repeatedly on the reader thread while state is 2.
 * A received command 14 sets that state and the session id. Subclasses open the link, set
 * connection, call openStreams and supply createGame and joinGame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/** Class providing connection macros.
 */
public abstract class ChatConnection implements Channel, Runnable  {

	/**
	 * Must be set by the subclass before openStreams, which casts it to InputConnection and
	 * OutputConnection.
	 */
	public StreamConnection connection;
	public GameController owner;
	public InputStream input = null;
	public OutputStream output = null;
	public ProgressCanvas progress;
	public GameController handler;
	public static boolean loggedIn = false;
	public static boolean announceOnline = true;

	public static long sessionId = 0;
	public static RecordWriter sendQueue;

	public Thread readerThread = null;

	/**
	 * Set to 1 by the constructor and to 2 when command 14 arrives. sendText refuses to send, and
	 * run stops looping, unless it is 2.
	 */
	public static int state;

	/**
	 * Resets static fields that all instances share: state, password and sendQueue, which is
	 * replaced by a new RecordWriter.
	 */
	public ChatConnection(GameController _owner) {
		owner = _owner;
		ChatConnection.state = 1;
		ChatConnection.password = null;
		handler = null;
		ChatConnection.sendQueue = new RecordWriter();
		output = null;
		closing = false;
	}

	public final void attach(GameController controller){
		handler = controller;
	}

	abstract public void connect(String address) throws IOException;

	abstract public int getStatus();

	abstract public void disconnect();

	abstract public int linkType();

	public final void openStreams() throws IOException {
		this.input = ((InputConnection)connection).openInputStream();
		this.output = ((OutputConnection)connection).openOutputStream();
	}

	/**
	 * Returns 15 without queuing anything unless state is 2. Otherwise it queues five chunks:
	 * session id, command 300, the recipient (tag 302) or the nickname (tag 301), the timestamp
	 * (tag 303) and the text (tag 304), then returns 0. One Chunk object is reused with set
	 * between writes.
	 */
	public final int sendText(String to, long stamp, String message) {
		if(state!=2) {
			return 15;
		}
		// Every sender in this class locks sendQueue, so the chunks of one request stay together
		// and do not interleave with a ping or a move from another thread.
		synchronized(sendQueue) {
			Chunk chunk;
			chunk = new Chunk(3, 5, 8, new Long(sessionId));
			sendQueue.writeValue(chunk);
			chunk.set(4, 4, 4, new Integer(300));
			sendQueue.writeValue(chunk);
			// On a Bluetooth link (type 7) the nickname is sent in place of the recipient.
			if(this.owner.connection.linkType()==7) {
				chunk.set(301, 6, nickname.length(), nickname);
			} else {
				chunk.set(302, 6, to.length(), to);
			}
			sendQueue.writeValue(chunk);
			chunk.set(303, 5, 8, new Long(stamp));
			sendQueue.writeValue(chunk);
			chunk.set(304, 6, message.length(), message);
			sendQueue.writeValue(chunk);
		}
		return 0;
	}

	/**
	 * Queues command 16 followed by the nickname as tag 8. Nothing is queued while nickname is
	 * null.
	 */
	public static void sendNickname() {
		synchronized(sendQueue) {
			if(nickname!=null) {
				Chunk chunk = new Chunk(4, 4, 4, new Integer(16));
				sendQueue.writeValue(chunk);
				chunk = new Chunk(8, 6, nickname.length(), nickname);
				sendQueue.writeValue(chunk);
			}
		}
	}

	/**
	 * Marks the link as closing and queues command 15 with the nickname, then blocks until the
	 * reader thread ends. A null readerThread makes join throw, and the catch swallows that.
	 */
	public final void quit() {
		synchronized(sendQueue) {
			if(nickname!=null) {
				closing = true;
				Chunk chunk = new Chunk(4, 4, 4, new Integer(15));
				sendQueue.writeValue(chunk);
				chunk = new Chunk(8, 6, nickname.length(), nickname);
				sendQueue.writeValue(chunk);
			}
		}
		try { readerThread.join(); } catch(Exception _xx) { }	// Wait for the reader thread to finish.
	}

	public static String opponentName = "";
	public static String password;
	// Set once the quit request has been queued.
	public boolean closing;
	public static String nickname;

	/**
	 * Unlike sendText it does not check state. It queues the session id, command 811 and the raw
	 * bytes as a kind-7 chunk with tag 802, and always returns 0.
	 */
	public final int sendMove(byte[] bytes) {
			synchronized(sendQueue) {
				Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
				sendQueue.writeValue(chunk);
				chunk.set(4, 4, 4, new Integer(811));
				sendQueue.writeValue(chunk);
				chunk.set(802, 7, bytes.length, bytes);
				sendQueue.writeValue(chunk);

			}
			return 0;
	}

	/**
	 * cmd[0] selects the action: 9 and 10 defer to the subclass, 15 queues command 814 followed by
	 * cmd[1] as a one-byte chunk, and 19 queues the session id and command 815. Any other code
	 * queues nothing and returns 0. Code 15 needs at least two bytes in cmd.
	 */
	public final int execute(byte[] cmd) {
		switch(cmd[0]) {
			case 9: {
				return createGame();
			}
			case 10: {
				return joinGame();
			}
			case 15: {
				synchronized(sendQueue) {
					Chunk chunk = new Chunk(4, 4, 4, new Integer(814));
					sendQueue.writeValue(chunk);
					chunk.set(814, 2, 1, new Byte(cmd[1]));
					sendQueue.writeValue(chunk);
				}
				break;
			}
			case 19: {
				synchronized(sendQueue) {
					Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
					sendQueue.writeValue(chunk);
					chunk = new Chunk(4, 4, 4, new Integer(815));
					sendQueue.writeValue(chunk);
				}
			}
			default: {
			}
		}
		return 0;
	}

	/**
	 * Returns 15 when no input stream is open. Otherwise it reads chunks until readChunk returns
	 * null and returns 0. Any exception ends the loop and returns 9. This covers a payload chunk
	 * that comes back null, a value of an unexpected type and a null handler.
	 */
	public final int readChunks(){
		int res = 0;
		if(input!=null) {
			Chunk chunk = null;
			try {
				chunk = ChunkCodec.readChunk(input);
				while(chunk!=null) {
					// Only tag 4 is dispatched; its Integer value is the command code, and each
					// code decides how many following chunks it consumes.
					switch(chunk.tag) {
						case 4: {
						switch(((Integer)chunk.value).intValue()) {
						// The next chunk is the Long session id that later outgoing requests
						// carry; the handler then gets command 18.
						case 14: {
							state = 2;
							chunk = ChunkCodec.readChunk(input);
							sessionId = ((Long)chunk.value).longValue();
							handler.onCommand(new byte[]{18});
						} break;
						case 15: {
							Chunk topic = ChunkCodec.readChunk(input);
							String leave = ((String)topic.value).toUpperCase();
							// The opponent's name is stored upper-case in case 16, so the name to compare
							// is upper-cased as well.
							if(leave.equals(opponentName)) {
								loggedIn = false;
								if(handler!=null)
									handler.onCommand(new byte[]{12});
							}
						} break;
						// The opponent's name is stored upper-cased. The online toast is shown
						// only while announceOnline is still true, and the flag is then cleared.
						case 16: {
							Chunk topic = ChunkCodec.readChunk(input);
							opponentName = ((String)topic.value).toUpperCase();
							loggedIn = true;
							if(handler!=null)
								handler.onCommand(new byte[]{11});
							if(announceOnline) {
								announceOnline = false;
								MessageToast.show(opponentName+" "+Localizer.get("online"), true);
							}
						} break;
						// Commands 17 and 18 both pass the next chunk's bytes to the handler
						// unchanged.
						case 17: {
							chunk = ChunkCodec.readChunk(input);
							byte[] bytes = (byte[])chunk.value;
							handler.onCommand(bytes);
						} break;
						case 18: {
							chunk = ChunkCodec.readChunk(input);
							byte[] bytes = (byte[])chunk.value;
							handler.onCommand(bytes);
						} break;
						// Only the low byte of the Integer is kept. For example, 300 becomes 300 &
						// 0xff = 44, and the handler receives {21, 44}.
						case 19: {
							Chunk what = ChunkCodec.readChunk(input);
							byte[] bytes = new byte[2];
							bytes[0] = 21;
							int fid = ((Integer)what.value).intValue();
							bytes[1] = (byte) (fid & 0xff);
							handler.onCommand(bytes);
						} break;
						// A count is followed by pairs of a String and a Boolean. For example, 2,
						// "ann", true, "bob", false gives {"+ann", "-bob"}. A negative count
						// throws, which makes readChunks return 9.
						case 23: {
							Chunk llist = ChunkCodec.readChunk(input);
							// Chunk is a list of things.
							int llen = ((Integer)llist.value).intValue();
							if(llen<0)
								throw new IllegalArgumentException("List length: " + llen);
							Vector items = new Vector();
							for(int xx=0; xx<llen; xx++) {
								Chunk linee = ChunkCodec.readChunk(input);
								String item = (String)linee.value;
								linee = ChunkCodec.readChunk(input);
								if(((Boolean)linee.value).booleanValue())
									item = "+"+item;
								else
									item = "-"+item;
								items.addElement(item);
							}
							String[] lines = new String[items.size()];
							items.copyInto(lines);
							owner.gameMenu.buildEnterNameMenu(lines);
							owner.showMenu();
						} break;
						case 24: {
							Chunk llist = ChunkCodec.readChunk(input);
							// Chunk is a list of things.
							int llen = ((Integer)llist.value).intValue();
							if(llen<0)
								throw new IllegalArgumentException("List length: " + llen);
							Vector items = new Vector();
							for(int xx=0; xx<llen; xx++) {
								Chunk linee = ChunkCodec.readChunk(input);
								items.addElement((String)linee.value);
								// The second chunk of each entry is skipped.
								linee = ChunkCodec.readChunk(input);
							}
							String[] lines = new String[items.size()];
							items.copyInto(lines);
							owner.gameMenu.buildCreateGameMenu(lines);
							owner.showMenu();
						} break;
						// Java evaluates the arguments left to right, so the chunks are consumed
						// in the order sender, time, text.
						case 300: {
							String sender = (String)ChunkCodec.readChunk(input).value;
							MessageListScreen.addPending(sender,
									Codec.formatTime(((Long)ChunkCodec.readChunk(input).value).longValue()),
									(String)ChunkCodec.readChunk(input).value);
							handler.onChatMessage(sender);
						} break;
						case 401: {
							Chunk code = ChunkCodec.readChunk(input);
							int cod = ((Integer)code.value).intValue();
							Chunk[] chks = new Chunk[1];
							chks[0] = ChunkCodec.readChunk(input);
							String err = ((String)chks[0].value);
							new MessageBox(GameController.getDisplay(), Localizer.get("error"), cod+": "+ err);
							// The handler receives 17 followed by the error code in four
							// little-endian bytes. For example, 258 (0x102) gives 17, 2, 1, 0, 0.
							byte[] command = new byte[5];
							command[0] = (byte)17;
							command[1] = (byte)(cod & 0xff);
							command[2] = (byte)((cod & 0xff00) >>> 8);
							command[3] = (byte)((cod & 0xff0000) >>> 16);
							command[4] = (byte)((cod & ~0xffffff) >>> 24);
							handler.onCommand(command);
						} break;
						// Only payloads whose first byte is 13 reach onBoardReceived; others are
						// read and dropped.
						case 811: {
							chunk = ChunkCodec.readChunk(input);
							byte[] bytes = (byte[])chunk.value;
							switch(bytes[0]) {
								case 13: {
									handler.onBoardReceived(bytes);
								} break;
							}
						} break;
						// Forwards the received byte as {15, b}. This matches the outgoing form
						// that execute queues for code 15.
						case 814: {
							Chunk high = ChunkCodec.readChunk(input);
							byte[] bytes = new byte[2];
							bytes[0] = 15;
							bytes[1] = ((Byte)high.value).byteValue();
							handler.onCommand(bytes);
						} break;
						default: {
							System.err.println("Unhandled Chunk content!!!");
						}
					}
						} break;
						default: {
							System.err.println("Unhandled Chunk name!!!");
						}
					}
					// Reads the next top-level chunk; a null result ends the loop.
					chunk = ChunkCodec.readChunk(input);
				}
			} catch(Exception _y) {
				res = 9;
				MessageBox.appendLog("\n reading chunk: "+_y.toString());
			}
			// Reading stopped while the session state is still 2, so the handler is told with
			// command 16.
			if(state == 2) {
				if(handler!=null)
					handler.onCommand(new byte[] {16});
			}
		} else {
			res = 15;
		}
		return res;
	}

	/**
	 * In the shown code, readChunks only ever sets state to 2, so this loop ends only when other
	 * code changes state.
	 */
	public final void run() {
		while(state==2) {
			readChunks();
		}
	}

	/**
	 * Queues the session id followed by command 13.
	 */
	public static void sendPing() {
		synchronized(sendQueue) {
			Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
			sendQueue.writeValue(chunk);
			chunk.set(4, 4, 4, new Integer(13));
			sendQueue.writeValue(chunk);
		}
	}

	public abstract int createGame();
	public abstract int joinGame();
}
