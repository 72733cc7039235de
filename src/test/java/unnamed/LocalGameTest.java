/*
 * Tests that play local games with simulated key presses and pointer taps, from the main menu to
 * the board and back. open() sets the shared game, reaches the board, and waits for the player's
 * turn. tap() and play() move the cursor square by square and press 5, and position() rewrites the
 * board directly for set-up cases. Each test opens a game and ends through finish() or a closing
 * toast, which brings back menu state 3 with the game menu showing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Local games played from the main menu with the phone's keys. */
public class LocalGameTest {
	/**
	 * The controller that open() sets; piece(), changes() and position() read or edit its board.
	 */
	static GameController game;

	static void open(String type, String mode) throws Exception {
		game = Phone.toMainMenu();
		// Each right soft press goes back one menu state, and the wait lets the state change
		// before the next press, until state 1 offers the game types.
		while (MainMenu.menuState != 1) {
			int state = MainMenu.menuState;
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitUntil(() -> MainMenu.menuState != state);
		}
		Phone.choose(type);
		Phone.choose(mode);
		Phone.waitUntil(() -> Phone.current() == GameController.canvas || MainMenu.menuState == 4);
		if (MainMenu.menuState == 4) Phone.choose("new"); // only when a save exists
		waitForTurn();
	}

	static void waitForTurn() throws InterruptedException {
		// The player's turn: the board is showing, sub-phase is 1 and the toast is at state 4, so
		// keys reach the board.
		Phone.waitUntil(() -> Phone.current() == GameController.canvas && GameController.getSubPhase() == 1
				&& MessageToast.getState() == 4);
	}

	/** Walks the cursor with the keys to a board square and presses 5 there. */
	static void tap(int col, int row) throws Exception {
		// Each pass presses one key for one square, sideways before vertical; from (1,7) to (0,5)
		// that is '4' once, then '2' twice.
		while (Board.displayColumn(BoardCursor.baseX) != col || Board.displayRow(BoardCursor.baseY) != row) {
			int dx = col - Board.displayColumn(BoardCursor.baseX), dy = row - Board.displayRow(BoardCursor.baseY);
			// Column 1 shown at column 6 means the board is flipped, so each key moves the other
			// way in board coordinates and the offsets are negated.
			if (Board.displayColumn(1) == 6) { dx = -dx; dy = -dy; } // flipped board
			int x = BoardCursor.baseX, y = BoardCursor.baseY;
			Phone.press(dx > 0 ? '6' : dx < 0 ? '4' : dy > 0 ? '8' : '2');
			// Without this wait the loop would read the old cursor position and press again.
			Phone.waitUntil(() -> (BoardCursor.baseX != x || BoardCursor.baseY != y) && !BoardCursor.isMoving);
		}
		Phone.press('5');
	}

	static void play(int fromCol, int fromRow, int toCol, int toRow) throws Exception {
		tap(fromCol, fromRow);
		tap(toCol, toRow);
	}

	static int piece(int col, int row) {
		return Board.getPiece(game.game.board, col, row);
	}

	/** Counts the squares of rows from..to that changed since before. */
	static int changes(byte[][] before, int from, int to) {
		// A plain step changes two squares, the emptied one and the filled one; a single capture
		// changes three.
		int changed = 0;
		for (int r = from; r <= to; r++)
			for (int c = 0; c < 8; c++)
				if (Board.getPiece(before, c, r) != piece(c, r)) changed++;
		return changed;
	}

	static void menu(String item) throws Exception {
		Phone.waitUntil(() -> MessageToast.getState() == 4); // a key only closes a toast
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(item);
	}

	static void finish() throws Exception {
		menu("finish");
		Phone.waitUntil(() -> Phone.current() instanceof ConfirmScreen);
		Phone.press(Phone.LEFT_SOFT);
		closeToast();
		Phone.waitUntil(() -> MainMenu.menuState == 3 && Phone.current() == game.gameMenu);
	}

	/** Waits for the toast that stays until a key closes it (win, draw, game over) and closes it. */
	static void closeToast() throws InterruptedException {
		Phone.waitUntil(() -> MessageToast.getState() == 2);
		Phone.press('5');
	}

	@Test
	public void checkersAgainstTheComputer() throws Exception {
		open("checkers", "single_game");
		assertEquals("wh_move", Board.messageKey);
		// Counts squares by piece code 0 to 4; 4 marks an empty square.
		int[] men = new int[5];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) men[piece(c, r)]++;
		assertEquals("white men", 12, men[0]);
		assertEquals("black men", 12, men[1]);
		tap(1, 7); // an empty square of the bottom row
		Phone.press('7'); // down-left wraps to the top row: the cursor lands on the square it names
		Phone.waitUntil(() -> BoardCursor.baseY == 0 && !BoardCursor.isMoving);
		Phone.waitUntil(() -> BoardCursor.cellX == BoardCursor.baseX && BoardCursor.cellY == BoardCursor.baseY);
		assertEquals(0, BoardCursor.baseX);
		play(0, 5, 1, 4);
		assertEquals(0, piece(1, 4));
		assertEquals(4, piece(0, 5));
		// White's step landed in row 4, so only the computer's reply can change rows 0 to 3.
		byte[][] before = Board.copyBoard(game.game.board);
		waitForTurn();
		assertEquals("the computer moved one man", 2, changes(before, 0, 3));
		finish();
	}

	@Test
	public void cornersAgainstTheComputer() throws Exception {
		open("corners", "single_game");
		play(2, 4, 3, 4);
		assertEquals(0, piece(3, 4));
		byte[][] before = Board.copyBoard(game.game.board);
		waitForTurn();
		assertEquals("the computer moved one piece", 2, changes(before, 0, 7));
		finish();
	}

	@Test
	public void hotSeatAlternatesAndFlipsWithPointerTapsOnTheFlippedBoard() throws Exception {
		GameController.flipEnabled = true;
		open("checkers", "hot_seat");
		play(0, 5, 1, 4);
		waitForTurn();
		assertEquals("bl_move", Board.messageKey);
		assertEquals(6, Board.displayColumn(1));
		// black's man on (1,2) to (2,3), tapped on the flipped screen
		Phone.display().pointerPressed(Board.screenX(6) + 5, Board.screenY(5) + 5);
		Phone.settle();
		Phone.display().pointerPressed(Board.screenX(5) + 5, Board.screenY(4) + 5);
		Phone.settle();
		waitForTurn();
		assertEquals(1, piece(2, 3));
		assertEquals("wh_move", Board.messageKey);
		assertEquals(1, Board.displayColumn(1));
		GameController.flipEnabled = false;
		finish();
	}

	@Test
	public void savesAndLoadsAHotSeatGameOnBlacksMove() throws Exception {
		open("corners", "hot_seat");
		play(2, 4, 3, 4);
		waitForTurn();
		tap(5, 3); // a lifted piece refuses the save
		menu("save_game");
		Phone.waitUntil(() -> Phone.current() == GameController.canvas && MessageToast.getState() == 4);
		assertFalse(CheckersAi.hasSavedGame());
		tap(5, 3);
		// The empty record is added first so that this save fails.
		RecordStore cut = RecordStore.openRecordStore("sg.db", true); // the phone was full after its first record
		cut.addRecord(new byte[0], 0, 0);
		cut.closeRecordStore();
		menu("save_game");
		Phone.waitUntil(() -> MessageToast.getState() == 1 || MessageToast.getState() == 2);
		Field width = MessageToast.class.getDeclaredField("width");
		width.setAccessible(true);
		// The toast's width equals the not_saved text width plus 12, which identifies the failure
		// message.
		assertEquals("not saved", Assets.font(0).stringWidth(Localizer.get("not_saved")) + 12, width.getInt(null));
		waitForTurn();
		// With the store gone, the next save succeeds.
		RecordStore.deleteRecordStore("sg.db");
		menu("save_game");
		waitForTurn();
		assertTrue(CheckersAi.hasSavedGame());
		GameController.screenMode = 0; // one slot per game type and mode
		assertFalse(CheckersAi.hasSavedGame());
		// Mode 2 is restored before finish, or the wrong slot would be checked again.
		GameController.screenMode = 2;
		byte[][] saved = Board.copyBoard(game.game.board);
		finish();

		Phone.choose("hot_seat");
		Phone.choose("load_game");
		waitForTurn();
		// 2 is black to move, the turn at the time of the save.
		assertEquals(2, GameController.turn);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) assertEquals(Board.getPiece(saved, c, r), piece(c, r));
		play(5, 3, 4, 3);
		waitForTurn();
		assertEquals(1, piece(4, 3));
		finish();
	}

	@Test
	public void inGameMenuFlipsAndShowsTheDebugBox() throws Exception {
		open("checkers", "single_game");
		menu("finish");
		Phone.waitUntil(() -> Phone.current() instanceof ConfirmScreen);
		Phone.press(Phone.RIGHT_SOFT); // no: back to the game
		waitForTurn();
		Phone.press('0');
		assertEquals(6, Board.displayColumn(1));
		Phone.press('*');
		Phone.waitUntil(() -> Phone.current() instanceof Form);
		Phone.ok();
		Phone.waitUntil(() -> Phone.current() == GameController.canvas);
		finish();
	}

	/** Clears the board and puts the given pieces {col, row, piece} on it, for the side to move now. */
	static void position(int[][] pieces) {
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) Board.setPiece(game.game.board, c, r, 4);
		for (int[] p : pieces) Board.setPiece(game.game.board, p[0], p[1], p[2]);
		// The board was edited directly, so the capture notice and the drawn board are refreshed.
		game.game.announceMustJump(null);
		BoardCanvas.reset();
	}

	@Test
	public void checkersForcesTheCaptureAndCrownsTheMan() throws Exception {
		open("checkers", "hot_seat");
		// White's man on (3,2) has black's man on (4,1) ahead and (5,0) free, so a capture is due.
		position(new int[][] {{3, 2, 0}, {4, 1, 1}, {7, 4, 1}, {0, 7, 0}});
		assertEquals("need_kill", Board.messageKey);
		play(3, 2, 2, 1); // a plain step is refused while a capture is due
		assertEquals(4, piece(2, 1));
		// The refused step leaves the man on (3,2) selected, so a tap on (5,0) completes the
		// capture.
		tap(5, 0);
		waitForTurn();
		assertEquals(4, piece(4, 1));
		assertEquals("crowned", 2, piece(5, 0));
		assertEquals("bl_move", Board.messageKey);
		finish();
	}

	@Test
	public void theComputerTakesTheCaptureItIsDue() throws Exception {
		open("checkers", "single_game");
		// After white's step to (3,4), black's man on (2,3) can jump it and land on (4,5).
		position(new int[][] {{4, 5, 0}, {0, 7, 0}, {2, 3, 1}, {7, 0, 1}});
		play(4, 5, 3, 4);
		waitForTurn();
		assertEquals(4, piece(3, 4));
		assertEquals(1, piece(4, 5));
		finish();
	}

	@Test
	public void cornersChainsJumpsAndFillingTheCornerWins() throws Exception {
		open("corners", "hot_seat");
		int[][] pieces = new int[16][];
		// Fills columns 5 to 7 of rows 0 to 3 in row order; i=0 gives (5,0) and i=10 gives (6,3),
		// so (7,3) stays empty.
		for (int i = 0; i < 11; i++) pieces[i] = new int[] {5 + i % 3, i / 3, 0}; // all but (7,3) filled
		pieces[11] = new int[] {2, 4, 0};
		pieces[12] = new int[] {3, 4, 1};
		pieces[13] = new int[] {5, 4, 1};
		pieces[14] = new int[] {7, 4, 0};
		pieces[15] = new int[] {0, 7, 1};
		position(pieces);
		// The jump over (3,4) allows a second jump over (5,4), so the turn stays with white.
		play(2, 4, 4, 4);
		assertEquals("more_move", Board.messageKey);
		tap(6, 4);
		waitForTurn();
		assertEquals(0, piece(6, 4));
		// Black's step hands the turn back to white.
		play(0, 7, 0, 6);
		waitForTurn();
		// This move fills the last empty square of the corner, so the game ends and its toast
		// replaces finish().
		play(7, 4, 7, 3);
		closeToast();
		Phone.waitUntil(() -> MainMenu.menuState == 3 && Phone.current() == game.gameMenu);
	}
}
