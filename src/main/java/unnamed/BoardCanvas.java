/*
 * Runs the full-screen board view: it turns keypad, game-action and touch input into cursor moves
 * and cell taps, and repaints the board from tick. Directions go into a small static queue, which
 * tick drains one entry at a time into BoardCursor.applyMove; a held key refills the queue after a
 * delay. A cell tap reads the current sub-phase from GameController, drives piece selection and
 * moves on game.game, and changes the phase and sub-phase. Painting goes through an off-screen 130
 * by 130 image when one exists, as on platforms without double buffering. Each paint either
 * redraws everything or draws only the changed squares.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Canvas {
	/**
	 * Set when a key press was handled as soft key -1 or -4, so that the same press is not also
	 * taken as FIRE.
	 */
	private static boolean softKeyUsed = false;
    public static boolean keyHeld;
    private static boolean moveQueued;
    public static boolean needsRedraw;

    private static int moveDelay;
    private static int[] moveQueue;
    /**
     * queueCount is the write position and queueHead the read position. Both drop to 0 only when
     * the queue is fully drained, so it is not a ring buffer.
     */
    private static int queueHead, queueCount;
    private static Image buffer;
    private static GameController game;
    public static SpriteSheet overlay;


    static {
    	buffer = null;
    	game = null;
    	overlay = null;
    }

    public BoardCanvas(GameController game) {
        super.setFullScreenMode(true);
        BoardCanvas.game = game;
        BoardCanvas.moveQueued = false;
        BoardCanvas.keyHeld = false;
        BoardCanvas.needsRedraw = true;
        queueHead = 0;
        queueCount = 0;
        moveQueue = new int[15];
        // Without platform double buffering, paint draws into this image first and copies it to
        // the screen in one step.
        if (!super.isDoubleBuffered()) {
            BoardCanvas.buffer = Image.createImage(130, 130);
        }
        MediaManager.stopAll();
    }


    /**
     * Queued directions are applied one at a time, and only while BoardCursor is not moving; otherwise
     * -1 is passed. keyPressed sets moveDelay to 3, so a held key first repeats on the fourth
     * non-moving tick. After that it repeats on every non-moving tick, because the delay resets to
     * 0.
     */
    public void tick() {

        if (moveQueued) {

            if (queueCount > 0 && !BoardCursor.isMoving) {
                BoardCursor.applyMove(dequeueMove());
            } else {
                BoardCursor.applyMove(-1);
            }
        }
        if (keyHeld) {
            if (!BoardCursor.isMoving && moveDelay-- == 0) {
                queueMove(BoardCursor.direction);
                moveDelay = 0;
            }
        }

        // Repaints only when something is pending: a full redraw, changed squares reported by
        // Board.needsRedraw, or a toast whose state isn't 4.
        if (needsRedraw || Board.needsRedraw() || MessageToast.getState() != 4) {
            repaint();
            // serviceRepaints blocks until the pending paint has run, so the frame is finished
            // before tick returns.
            serviceRepaints();
        }

    }

    public void showNotify() {
        // Returning to this screen drops the dirty-square list and forces a full repaint.
        BoardCanvas.reset();
    }

    public void hideNotify() {
    }

    public synchronized void keyPressed(int code) {
        // '*' opens a memory and phase readout on its own thread; the key is still processed
        // below.
        if (code == '*') {
            Thread mem = new Thread() {

            	public final void run() {
                    MessageBox box = new MessageBox(GameController.getDisplay(), "\nfree memory = " + Runtime.getRuntime().freeMemory()
                            + "\ngameState = " + GameController.getPhase() + "\n"
                            + "userState = " + GameController.getSubPhase() + "\n",
                            false);
                }
            };
            mem.start();

        }


        // While a toast is open, any key only starts closing it and has no other effect.
        if (MessageToast.getState() != 4) {
            MessageToast.beginClose();
            return;
        }
        softKeyUsed = false;
        // Gives a held key a three-tick delay before its first repeat in tick.
        moveDelay = 3;
        handleSoftKey(code);
        // In sub-phase 0 only soft keys take effect; board keys are dropped.
        if (GameController.getSubPhase() == 0) {
            return;
        }
        // Every digit case returns, so getGameAction below only sees keys that are not listed
        // here. Keys 2, 6, 8 and 4 queue 0, 1, 2 and 3, the same codes that UP, RIGHT, DOWN and
        // LEFT queue below.
        switch (code) {
            case '1':
                queueMove(7);
                keyHeld = true;
                return;
            case '3':
                queueMove(4);
                keyHeld = true;
                return;
            case '7':
                queueMove(6);
                keyHeld = true;
                return;
            case '9':
                queueMove(5);
                keyHeld = true;
                return;
            case '5':
                handleCellTap();
                return;
            case '0':
            	Board.flip();
            	keyHeld = true;
            	return;
            case '2':
                queueMove(0);
                keyHeld = true;
                return;
            case '8':
                queueMove(2);
                keyHeld = true;
                return;
            case '4':
                queueMove(3);
                keyHeld = true;
                return;
            case '6':
                queueMove(1);
                keyHeld = true;
                return;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // the catch ignores it.
            int gameCode = getGameAction(code);
            switch (gameCode) {
                case Canvas.UP:
                    queueMove(0);
                    keyHeld = true;
                    break;
                case Canvas.DOWN:
                    queueMove(2);
                    keyHeld = true;
                    break;
                case Canvas.LEFT:
                	queueMove(3);
                    keyHeld = true;
                    break;
                case Canvas.RIGHT:
                    queueMove(1);
                    keyHeld = true;
                    break;
                case Canvas.FIRE:
                    if (!softKeyUsed) {
                        handleCellTap();
                    }
                    break;
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    public void keyReleased(int keyCode) {
        // Any key release stops the repeat, even if another key is still down.
        keyHeld = false;
    }

    private void handleSoftKey(int keyCode) {
        switch (keyCode) {
            case -1:
            	softKeyUsed = true;
            	openMenu();
                return;
            case -4:
            	softKeyUsed = true;
            	showPause();
            	return;
        }
    }

    public void pointerPressed(int col, int row) {

        // Taps inside the 96-pixel board square, x 17 to 113 and y 12 to 108, move the cursor
        // there. Taps below y 119 act as soft keys: left of x 65 opens the menu and the rest opens
        // pause.
        if (col >= 17 && col <= 113 && row >= 12 && row <= 108) {

            if (GameController.getSubPhase() == 0) {
                return;
            }
            // The old cell is highlighted and marked dirty while baseX and baseY still point to
            // it.
            BoardCursor.highlight(BoardCursor.baseX, BoardCursor.baseY);
            Board.addDirtySquare(BoardCursor.baseX, BoardCursor.baseY, false);
            BoardCursor.baseX = Board.columnAt(col);
            BoardCursor.baseY = Board.rowAt(row);
            BoardCursor.cellX = BoardCursor.baseX;
            BoardCursor.cellY = BoardCursor.baseY;
            // With nothing queued, this makes the next tick call applyMove(-1).
            moveQueued = true;
            handleCellTap();
        } else if (row > 119) {
            if (col < 65) {
                openMenu();
            } else {
                showPause();
            }
            return;
        }

    }

    public void pointerReleased(int col, int dragX) {
    }

    /**
     * In sub-phase 1 a tap selects a piece unless the cell holds code 4 or isEnemyPiece accepts it;
     * a selection moves to phase 3, sub-phase 2. In sub-phases 2 and 7, a movePiece result of 1
     * either keeps the piece for another move (sub-phase 7) or calls playMove. A result of 3
     * returns to phase 2, sub-phase 1.
     */
    private static void handleCellTap() {
        // Clears any repeat so that a held direction does not move the cursor after the tap.
        keyHeld = false;
        // Cursor coordinates pass through displayColumn and displayRow before the board lookup.
        int col = Board.displayColumn(BoardCursor.baseX);
        int row = Board.displayRow(BoardCursor.baseY);
        switch (GameController.getSubPhase()) {
            case 1: {
            	int piece = Board.getPiece(game.game.board, col, row);
                if (piece == 4 || game.game.isEnemyPiece(game.game.board, col, row)) {
                    break;
                }
                game.game.selectPiece(col, row);
                GameController.setPhase(3);
                GameController.setSubPhase(2);
                return;
            }
            case 2: 
            case 7: {
                switch (game.game.movePiece(col, row)) {

                    case 1: {
                    	int moved = game.game.canJumpAgain(game.game.board, col, row) ? 1 : 0;
                        if (moved != 0) {
                            GameController.setSubPhase(7);
                            game.game.selectPiece(col, row);
                            Board.setMessage("more_move");
                        } else {
                            game.playMove();
                        }
                        break;
                    }
                    case 3:
                        GameController.setPhase(2);
                        GameController.setSubPhase(1);
                }
            }
        }
    }

    // The peer's cursor direction is queued like a local key.
    public static void onRemoteMove(byte direction) {
        queueMove(direction);
    }

    public synchronized static void reset() {
        Board.dirtySquares.removeAllElements();
        needsRedraw = true;
    }

    /**
     * Holds at most 15 pending directions; further ones are dropped, but moveQueued is still set.
     * Throws NullPointerException after releaseBuffers until a new BoardCanvas is built.
     */
    public static void queueMove(int direction) {
        BoardCanvas.moveQueued = true;
        if (queueCount < 15) {
            moveQueue[queueCount++] = direction;
        }
    }

    /**
     * Only called when queueCount > 0. Example: after three queueMove calls, the third dequeue
     * makes queueHead equal 3, so both indices reset to 0.
     */
    private static int dequeueMove() {
        int result = moveQueue[queueHead++];
        if (queueHead == queueCount) {
            queueCount = 0;
            queueHead = 0;
        }
        return result;
    }

    public static void clearPendingMove() {
        // Keeps moveQueued set while directions remain, so tick keeps draining them.
        if (queueCount == 0) {
            moveQueued = false;
        }
    }

    private void openMenu() {
        // Does nothing unless screenMode is 4. While a game is running, the current board image
        // from getBuffer becomes the list's background.
        if (GameController.screenMode == 4) {
            if (GameController.running) {
                CustomList.hideSoftkeys();
                Board.setLeftStatus(Localizer.get("select"));
                Board.setRightStatus(Localizer.get("back"));
                CustomList.setBackground(getBuffer());
            }
            game.gameMenu.buildMessageMenu(this);
            game.showMenu();
        }
    }

    private static void showPause() {
        game.returnToMenu();
    }

    public static void releaseBuffers() {
        buffer = null;
        moveQueue = null;
        overlay = null;
    }

    public static void setOverlay(SpriteSheet sheet, int state, int frame) {
        // sheet must not be null, because setState and setFrame are called on it right away.
        overlay = sheet;
        overlay.setState(state);
        overlay.setFrame(frame);
    }

    public static void clearOverlay() {
        overlay = null;
        // Requests a garbage collection once this class no longer references the sheet.
        System.gc();
    }

    public static Image getBuffer() {
        // The image is created on demand, even on double-buffered platforms, and the full board is
        // redrawn into it on every call.
        if (buffer == null) {
            buffer = Image.createImage(130, 130);
        }
        game.game.drawBoard(buffer.getGraphics());
        return buffer;
    }

    public static void drawInfo(String l, String r) {
        // Without a buffer, the status labels are not changed either.
        if (buffer != null) {
            Board.setLeftStatus(l);
            Board.setRightStatus(r);
            Board.drawStatus(buffer.getGraphics());
        }
    }

    public final synchronized void paint(Graphics rgf) {
        try {
        	Graphics target = null;
            // With a buffer, rgf is redirected to it, and target keeps the screen's Graphics for
            // the final copy.
            if (buffer != null) {
                target = rgf;
                rgf = buffer.getGraphics();
            }
            // A full redraw fills the 130 by 130 area, clears needsRedraw and the dirty-square
            // list, and draws the whole board; otherwise only drawChanges runs.
            if (needsRedraw) {
            	rgf.setColor(13863733);
            	rgf.fillRect(0, 0, 130, 130);
                BoardCanvas.needsRedraw = false;
                Board.dirtySquares.removeAllElements();
                game.game.drawBoard(rgf);
            } else {
                game.game.drawChanges(rgf);
            }
            // The cursor, toast and overlay are drawn after the board, so they appear on top of
            // it.
            BoardCursor.draw(rgf);
            if (MessageToast.getState() != 4) {
                MessageToast.paint(rgf);
            }
            if (overlay != null) {
                overlay.draw(rgf, 59, 112);
            }
            if (target != null) {
                target.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            rgf.drawLine(-1, -1, -1, -1);
        } catch (Exception ex) {
            MessageBox.appendLog("Paint: " + ex.toString());

        }

    }
}
