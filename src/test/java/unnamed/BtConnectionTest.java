package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Bluetooth play behind the licence check, against a second phone on BlueCove's emulated radio. */
public class BtConnectionTest {
	static GameController game;
	static volatile StreamConnection link;
	static volatile String peerAddress;

	@BeforeClass
	public static void phone() throws Exception {
		// This phone's radio is the default stack; each peer gets its own device on the same radio.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads that pick no stack of their own, such as the game's, then use this phone's
		// device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// Started once per JVM; later test classes find the instance already there.
		if (GameController.getInstance() == null)
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "gameMIDlet.GameMIDlet"});
		while ((game = GameController.getInstance()) == null || AppLoader.state < 2) Thread.sleep(50);
		ChatConnection.nickname = "ANN";
		GameController.gameType = 1;
	}

	/** The other phone: serves a game, or joins the one this phone serves. */
	static Thread peer(final boolean serve) throws Exception {
		// Cleared so a caller never reads the link of the previous peer.
		link = null;
		return EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice local = LocalDevice.getLocalDevice();
					String url = "btspp://localhost:" + BtConnection.GAME;
					if (serve) {
						local.setDiscoverable(DiscoveryAgent.GIAC);
						StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(url);
						peerAddress = local.getBluetoothAddress();
						link = server.acceptAndOpen();
					} else {
						// Needs this phone to serve the game already, so it runs after
						// setScreenMode(7).
						url = local.getDiscoveryAgent().selectService(BtConnection.GAME, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
						link = (StreamConnection) Connector.open(url);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static void send(OutputStream out, Chunk[] chunks) throws Exception {
		RecordWriter w = new RecordWriter();
		for (int i = 0; i < chunks.length; i++) w.writeValue(chunks[i]);
		w.flushTo(out);
	}

	static Chunk cmd(int code) {
		return new Chunk(4, 4, 4, new Integer(code));
	}

	static Chunk text(int tag, String s) {
		return new Chunk(tag, 6, s.length(), s);
	}

	/** Next chunk, past the session ids. */
	static Object next(InputStream in) {
		// Tag 3 chunks carry session ids and are skipped; a null chunk marks the end of the stream
		// and gives null.
		Chunk c;
		while ((c = ChunkCodec.readChunk(in)) != null && c.tag == 3);
		return c == null ? null : c.value;
	}

	/**
	 * Polls up to 400 times every 50 ms, 20 s in all, then asserts once more.
	 */
	static void waitFor(Check c) throws Exception {
		// (the emulated inquiry lasts 11 s, as a real one does)
		for (int i = 0; i < 400 && !c.ok(); i++) Thread.sleep(50);
		assertTrue(c.ok());
	}

	interface Check { boolean ok(); }

	@Test(timeout = 120000)
	public void createsAndJoinsGames() throws Exception {
		// Create: this phone serves and the board waits; the peer joins.
		game.connection = new BtConnection(game);
		game.connection.attach(game);
		game.setScreenMode(7);
		assertEquals(1, GameController.gameStatus);
		assertEquals(0, GameController.getPhase());
		// Returns once the peer's link to this phone is open.
		peer(false).join();
		InputStream in = link.openInputStream();
		OutputStream out = link.openOutputStream();
		// Command 16 with the name under tag 8; the phone answers with 16 and its own nickname.
		send(out, new Chunk[] {cmd(16), text(8, "BOB")});
		assertEquals(new Integer(16), next(in));
		assertEquals("ANN", next(in));
		waitFor(new Check() { public boolean ok() { return GameController.getPhase() == 2; } });
		assertEquals("BOB", ChatConnection.opponentName);
		// a move out, a message in, then the peer leaves
		game.connection.sendMove(new byte[] {13, 0x50, 0x41});
		assertEquals(new Integer(811), next(in));
		assertArrayEquals(new byte[] {13, 0x50, 0x41}, (byte[]) next(in));
		// Taken before the message is sent, so one more pending message proves it arrived.
		final int pending = MessageListScreen.pendingCount;
		send(out, new Chunk[] {cmd(300), text(301, "BOB"), new Chunk(303, 5, 8, new Long(0)), text(304, "hi ann")});
		waitFor(new Check() { public boolean ok() { return MessageListScreen.pendingCount == pending + 1; } });
		send(out, new Chunk[] {cmd(15), text(8, "BOB")});
		waitFor(new Check() { public boolean ok() { return game.connection.getStatus() == 1; } });
		// Null means the phone closed its end after answer 15.
		assertNull(next(in));
		// the player dismisses the "offline" and "game over" notes
		waitFor(new Check() { public boolean ok() {
			// Pressing 5 on every poll closes each note as it appears, until the game stops
			// running.
			if (GameController.canvas != null) GameController.canvas.keyPressed('5');
			return !GameController.running;
		} });

		// Join: inquiry lists the peer's device, the link opens to its game.
		game.connection = new BtConnection(game);
		game.connection.attach(game);
		Thread server = peer(true);
		waitFor(new Check() { public boolean ok() { return peerAddress != null; } });
		// Command 10 starts the inquiry that fills the device list.
		game.connection.execute(new byte[] {10});
		waitFor(new Check() { public boolean ok() { return GameController.getDisplay().getCurrent() instanceof DeviceSelectScreen; } });
		DeviceSelectScreen list = (DeviceSelectScreen) GameController.getDisplay().getCurrent();
		// Picks the row whose text ends with the peer's address; the select command then opens the
		// link to it.
		for (int i = 0; i < list.size(); i++)
			if (list.getItemText(i).endsWith(peerAddress)) list.selectedIndex = i;
		list.commandAction(List.SELECT_COMMAND, list);
		assertEquals(2, GameController.gameStatus);
		server.join();
		in = link.openInputStream();
		out = link.openOutputStream();
		send(out, new Chunk[] {cmd(16), text(8, "BOB")});
		assertEquals(new Integer(16), next(in));
		assertEquals("ANN", next(in));
		// a move in (white's first), a message out, then this phone leaves
		send(out, new Chunk[] {cmd(811), new Chunk(802, 7, 3, new byte[] {13, 0x50, 0x41})});
		waitFor(new Check() { public boolean ok() { return GameController.getPhase() != 4; } });
		assertEquals(0, game.connection.sendText("BOB", 0, "hi bob"));
		assertEquals(new Integer(300), next(in));
		assertEquals("ANN", next(in));
		// Skips the Long chunk between the name and the text.
		next(in);
		assertEquals("hi bob", next(in));
		game.onCommand(new byte[] {19});
		assertEquals(new Integer(15), next(in));
		assertEquals("ANN", next(in));
		assertNull(next(in));
	}

	@Test
	public void theMessageMenuOfAnEndedLinkTakesKeysOnItsLockedItems() throws Exception {
		game.connection = new BtConnection(game); // the link is down: write is locked, so is each empty list
		game.gameMenu.buildMessageMenu(GameController.canvas); // the soft key on the board of a Bluetooth game
		game.showMenu();
		Phone.waitUntil(() -> Phone.current() == game.gameMenu);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.press('4');
		Phone.press(Phone.RIGHT);
		assertSame(game.gameMenu, Phone.current());
		assertEquals(7, MainMenu.menuState);
	}

	@Test
	public void noBluetoothFailsTheLink() throws Exception {
		final Exception[] thrown = new Exception[1];
		Thread phone = new Thread() {
			public void run() {
				// a phone whose radio does not start
				BlueCoveImpl.useThreadLocalBluetoothStack();
				try {
					new BtConnection(game);
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		};
		phone.start();
		phone.join();
		assertTrue(thrown[0] instanceof BluetoothStateException);
	}
}
