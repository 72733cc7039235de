package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;

/** Network play and messages behind the licence check, on the stand-in server on localhost. */
public class NetPlayTest {
	static GameController game;
	static int port;
	static GameServer server;

	@BeforeClass
	public static void phone() throws Exception {
		// Port 0 lets the system pick a free port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		server = new GameServer(socket);
		Thread thread = new Thread(server);
		// Daemon, so the server never keeps the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		game = Phone.toMainMenu();
		GameController.gameType = 1; // checkers -> multiplayer -> new, as MainMenu does
		GameController.screenMode = 4;
		game.onMenuAction(4);
		game.connect(); // no stored login: the login form comes before the licence check
		Phone.waitUntil(() -> Phone.current() instanceof LoginForm);
	}

	/** What connect() and LoginForm.submitLogin do once the licence check has passed. */
	static void login(String name, String pwd, boolean register, int target) throws Exception {
		// Skips the licence check by calling login on the connection directly.
		GameController.connectTarget = target;
		LoginForm.getNameField().setString(name);
		((NetConnection) game.connection).login(register ? 7 : 6, "socket://127.0.0.1:" + port, name, pwd, "LG", "1");
	}

	/** The opponent: a bare client speaking the chunk protocol. */
	static final class Peer {
		final Socket socket;
		final InputStream in;
		long session;

		Peer(String name) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// Bounds each read to 20 s, so a missing answer can't block a test forever.
			socket.setSoTimeout(20000);
			in = socket.getInputStream();
			// Sent with session 0, the field's default, as the phone's own login does; command 7
			// registers.
			send(7, text(601, name), text(602, "pw"), text(701, "LG"), text(702, "1"));
			// Answer 14 carries the new session id as a Long.
			session = ((Long) expect(14)).longValue();
		}

		void send(int command, Chunk... args) throws Exception {
			RecordWriter w = new RecordWriter();
			w.writeValue(new Chunk(3, 5, 8, new Long(session)));
			w.writeValue(new Chunk(4, 4, 4, new Integer(command)));
			for (Chunk c : args) w.writeValue(c);
			w.flushTo(socket.getOutputStream());
		}

		/** Skips to the answer with this command and returns its first argument. */
		Object expect(int command) {
			// Reads past other chunks to the command chunk (tag 4) with this number; the end of
			// the stream gives null and fails the assert.
			Chunk c;
			do c = ChunkCodec.readChunk(in);
			while (c != null && !(c.tag == 4 && ((Integer) c.value).intValue() == command));
			assertNotNull("no answer " + command, c);
			// The chunk right after the command is its first argument.
			return next();
		}

		Object next() {
			// At the end of the stream readChunk gives null, and this throws.
			return ChunkCodec.readChunk(in).value;
		}
	}

	static Chunk text(int tag, String s) {
		return new Chunk(tag, 6, s.length(), s);
	}

	static Chunk number(int tag, int n) {
		return new Chunk(tag, 4, 4, new Integer(n));
	}

	static Chunk move(int... squares) {
		// path[0] is 13, then one byte per square, row in the high nibble and column in the low:
		// (0,5) is 0x50.
		byte[] path = new byte[1 + squares.length];
		path[0] = 13;
		for (int i = 0; i < squares.length; i++) path[1 + i] = (byte) squares[i];
		return new Chunk(802, 7, path.length, path);
	}

	/** The peer creates a checkers game for anybody (white) and this phone, logged in as name, joins it (black). */
	static Peer joinGameOf(String peerName, String name) throws Exception {
		Peer peer = new Peer(peerName);
		// Command 9 creates: game type 1, "" for anybody, invite mode 0.
		peer.send(9, number(901, 1), text(902, ""), number(903, 0));
		NetConnection.inviteMode = 0;
		login(name, "pw", true, 1);
		// The server relays answer 16 with the joining name in upper case.
		assertEquals(name.toUpperCase(), peer.expect(16));
		// Phase 4 holds while waiting for white's first move.
		Phone.waitUntil(() -> peerName.toUpperCase().equals(ChatConnection.opponentName) && GameController.getPhase() == 4);
		return peer;
	}

	/** Runs the command with this label on the current screen, as its soft key does. */
	static void dismissError() throws Exception {
		// Waits for the form titled with the localized error and confirms it.
		Phone.waitUntil(() -> Phone.current() instanceof Form && Localizer.get("error").equals(Phone.current().getTitle()));
		Phone.ok();
	}

	@Test
	public void joinsAGameAndMovesBothWaysUntilTheOpponentAdjourns() throws Exception {
		Peer bob = joinGameOf("bob", "ann"); // ann found bob's game and joined it
		assertEquals(2, NetConnection.role);
		assertEquals(1, GameController.myColor);

		bob.send(811, new Chunk(802, 7, 3, new byte[] {13, 0x50, 0x41})); // white (0,5)-(1,4)
		Phone.waitUntil(() -> GameController.getPhase() == 2); // replayed; ann's turn
		assertEquals(0, Board.getPiece(game.game.board, 1, 4));
		assertEquals(4, Board.getPiece(game.game.board, 0, 5));
		// Bytes as in move(): black (3,2) is 0x23, (2,3) is 0x32.
		game.connection.sendMove(new byte[] {13, 0x23, 0x32}); // what playMove sends for black (3,2)-(2,3)
		assertArrayEquals(new byte[] {13, 0x23, 0x32}, (byte[]) bob.expect(811));

		bob.send(815); // bob adjourns: ann sees him leave
		Phone.waitUntil(() -> !ChatConnection.loggedIn);
	}

	@Test
	public void messagesGoBothWaysAndHistoryKeepsTheLastTen() throws Exception {
		Peer dan = new Peer("dan");
		game.showMessageForm(game.gameMenu, "dan"); // msgs -> write; send runs connect(), which logs in first
		Phone.waitUntil(() -> Phone.current() instanceof MessageViewForm);
		((MessageViewForm) Phone.current()).bodyField.setString("hello");
		login("cat", "pw", true, GameController.connectTarget);
		assertEquals("CAT", dan.expect(300));
		dan.next();
		assertEquals("hello", dan.next());

		dan.send(300, text(302, "cat"), new Chunk(303, 5, 8, new Long(0)), text(304, "hi"));
		// The envelope overlay appears with the pending message.
		Phone.waitUntil(() -> MessageListScreen.pendingCount == 1 && BoardCanvas.overlay != null); // with the envelope
		assertEquals("DAN", MessageListScreen.pending.elementAt(0));
		assertEquals("hi", MessageListScreen.pending.elementAt(2));

		MessageListScreen pending = new MessageListScreen(game, game.gameMenu, 1); // msgs -> read
		pending.select(0, true);
		pending.commandAction(List.SELECT_COMMAND, pending);
		Phone.waitUntil(() -> Phone.current() instanceof MessageViewForm && Phone.current().getTitle().startsWith("DAN"));
		assertEquals(0, MessageListScreen.pendingCount);
		Phone.command("OK"); // read: kept in the history
		assertEquals(1, MessageListScreen.historyCount);

		// Ten more saves push the oldest entry out; the history keeps 10.
		for (int i = 1; i <= 10; i++) MessageListScreen.saveHistory("m" + i, "text " + i);
		game.showMessageList(game.gameMenu, 2); // msgs -> history
		Phone.waitUntil(() -> Phone.current() instanceof MessageListScreen);
		MessageListScreen history = (MessageListScreen) Phone.current();
		assertEquals(10, history.size()); // the oldest, dan's, made room
		assertEquals("M1", history.getItemText(0));
		assertEquals("M10", history.getItemText(9));
		Phone.press(Phone.UP); // wraps to the newest, in a window scrolled past the first rows
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil(() -> Phone.current() instanceof MessageViewForm && Phone.current().getTitle().startsWith("M10"));
	}

	@Test
	public void chunksThatArriveInPiecesAreReadWhole() throws Exception {
		RecordWriter w = new RecordWriter();
		w.writeValue(move(0x50, 0x41));
		w.writeValue(text(304, "hi"));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		w.flushTo(sent);
		// Returns at most one byte per read, so readChunk has to gather each chunk across reads.
		InputStream socket = new ByteArrayInputStream(sent.toByteArray()) { // a byte a read
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertArrayEquals(new byte[] {13, 0x50, 0x41}, (byte[]) ChunkCodec.readChunk(socket).value);
		assertEquals("hi", ChunkCodec.readChunk(socket).value);
	}

	@Test
	public void serverErrorsLeadBackToLoginOrToTheInviteMenu() throws Exception {
		login("eve", "pw", false, 1); // unknown: 412
		dismissError();
		Phone.waitUntil(() -> Phone.current() instanceof LoginForm && ChatConnection.state == 1);

		login("eve", "pw", true, 3); // saved games
		Phone.waitUntil(() -> MainMenu.menuState == 10);
		NetConnection.inviteMode = 2;
		LoginForm.setOpponent("nobody");
		game.setScreenMode(6); // resume the game with nobody: 419
		dismissError();
		Phone.waitUntil(() -> MainMenu.menuState == 6 && Phone.current() == game.gameMenu);
	}

	/** The menu is back, scrolled in, and its highlight moves with the keys. */
	static void menuTakesKeys(int menuState) throws Exception {
		Phone.waitUntil(() -> Phone.current() == game.gameMenu && game.gameMenu.state == 1);
		assertEquals(menuState, MainMenu.menuState);
		int selected = game.gameMenu.selectedIndex;
		Phone.press(Phone.DOWN);
		assertNotEquals(selected, game.gameMenu.selectedIndex);
	}

	@Test
	public void backFromTheServerSettingsAndFromAMessageListLeavesAMenuThatTakesKeys() throws Exception {
		game.onMenuAction(4); // checkers -> multiplayer: the invite menu
		Phone.choose("settings");
		Phone.waitUntil(() -> Phone.current() instanceof LoginForm);
		Phone.command(Localizer.get("back"));
		menuTakesKeys(6);
		MessageListScreen.saveSaved("m0", "text 0");
		Phone.choose("msgs");
		Phone.choose("msg_arch");
		Phone.waitUntil(() -> Phone.current() instanceof MessageListScreen);
		Phone.press(Phone.RIGHT_SOFT);
		menuTakesKeys(7);
	}

	@Test
	public void aComplaintCarriesThePlayersOwnPoints() throws Exception {
		Peer jon = joinGameOf("jon", "kim");
		// kim plays black: black took 6 men, white 2 (the scores a loaded or resumed board starts with)
		game.game = new CheckersGame(game.game.serialize(), 6, 2);
		jon.send(815); // jon walks out: the complaint is open
		Phone.waitUntil(() -> !ChatConnection.loggedIn);
		LocalGameTest.menu("complain");
		Phone.waitUntil(() -> Phone.current() instanceof Form);
		Phone.command(Localizer.get("send"));
		Phone.waitUntil(() -> server.complaints.size() > 0);
		String complaint = (String) server.complaints.lastElement();
		// startsWith, because the complaint goes on past the points.
		assertTrue(complaint, complaint.startsWith("KIM: Game: Checkers\nOpponent: JON\nUser points: 6\nEnemy points: 2"));
		Phone.ok();
	}

	@Test
	public void resumesAnAdjournedGameWhereItStopped() throws Exception {
		Peer ivy = joinGameOf("ivy", "hal");
		ivy.send(811, move(0x52, 0x43)); // white (2,5)-(3,4)
		LocalGameTest.waitForTurn();
		LocalGameTest.play(5, 2, 4, 3); // black (5,2)-(4,3), with the phone's keys
		assertArrayEquals(new byte[] {13, 0x25, 0x34}, (byte[]) ivy.expect(811));
		ivy.send(811, move(0x43, 0x25)); // white takes (4,3)
		LocalGameTest.waitForTurn();
		assertEquals("need_kill", Board.messageKey);
		byte[][] adjourned = Board.copyBoard(game.game.board);

		ivy.send(815); // ivy adjourns, then hal
		Phone.waitUntil(() -> !ChatConnection.loggedIn);
		LocalGameTest.menu("adjourn");
		Phone.waitUntil(() -> Phone.current() instanceof ConfirmScreen);
		Phone.press(Phone.LEFT_SOFT);
		LocalGameTest.closeToast();
		Phone.waitUntil(() -> MainMenu.menuState == 3 && Phone.current() == game.gameMenu);

		Phone.choose("mult_game"); // invite menu -> saved game: the game menu closed the link, so hal logs in again
		Phone.waitUntil(() -> MainMenu.menuState == 6 && game.gameMenu.state == 1);
		NetConnection.inviteMode = 2;
		login("hal", "pw", false, 3);
		Phone.waitUntil(() -> MainMenu.menuState == 10 && game.gameMenu.state == 1 && game.gameMenu.size() == 2);
		assertEquals("+IVY", game.gameMenu.getItemText(0)); // ivy is online
		while (game.gameMenu.selectedIndex != 0) Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil(() -> Phone.current() == GameController.canvas && NetConnection.role == 3);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) assertEquals(Board.getPiece(adjourned, c, r), Board.getPiece(game.game.board, c, r));
		assertEquals(1, GameController.myColor);
		assertEquals(2, GameController.turn);
		assertEquals("white's capture", 1, game.game.getScores()[1]);

		// Command 10 joins: game type 1, opponent hal, invite mode 2 for the saved game.
		ivy.send(10, number(1001, 1), text(1002, "hal"), number(1003, 2));
		// Answer 17 hands ivy the saved position.
		byte[] dump = (byte[]) ivy.expect(17);
		// Layout as asserted: byte 1 the side to move, bytes 5 to 68 the squares with the piece in
		// bits 1 to 3, byte 69 the joining player's colour.
		assertEquals(20, dump[0]);
		assertEquals("black to move", 2, dump[1]);
		assertEquals("ivy plays white", 0, dump[69]);
		// Square i is column i % 8, row i / 8; for example i = 12 is (4,1).
		for (int i = 0; i < 64; i++) assertEquals(Board.getPiece(adjourned, i % 8, i / 8), dump[5 + i] >> 1 & 7);
		assertEquals("HAL", ivy.expect(16));
		Phone.waitUntil(() -> ChatConnection.loggedIn && "IVY".equals(ChatConnection.opponentName));
		LocalGameTest.waitForTurn();
		LocalGameTest.play(6, 1, 4, 3); // black takes back
		assertArrayEquals(new byte[] {13, 0x16, 0x34}, (byte[]) ivy.expect(811));
		ivy.send(815);
	}
}
