/*
 * Tracks and draws the board cursor on an 8 by 8 grid, with a short sliding animation between
 * cells. applyMove with a move code starts a step: it sets a new logical target cell, advances the
 * pixel offset, snaps when the slide is done and marks the affected squares dirty on Board. Calls
 * with -1 keep a slide already in progress going. draw paints the sprite from the same shared
 * static state, and walkTo turns a target cell into a queue of single-cell move codes on
 * BoardCanvas. start must run before draw, because it sets the app and sprite that draw uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoardCursor {

  private static boolean hidden = false;
  private static SpriteSheet sprite = null;
  private static GameController app = null;

  /**
   * Logical cursor cell after the latest move, kept within 0..7 by the wrap in the move helpers;
   * walkTo and the target check in draw read this cell.
   */
  public static int baseX;
  public static int baseY;
  /**
   * Cell the sprite is drawn from. During a slide it stays on the cell being left while the pixel
   * offset grows towards the target, and it is set back to the base cell on snap.
   */
  public static int cellX;
  public static int cellY;
  /**
   * True from a move call until the slide snaps; while true, applyMove(-1) keeps advancing the
   * slide.
   */
  public static boolean isMoving;

  /**
   * Screen position of board cell (0, 0), read again from Board on every draw.
   */
  private static int originX;
  private static int originY;
  /**
   * Pixel displacement of the sprite from cellX/cellY, changed in steps of 5.
   */
  private static int offsetX;
  private static int offsetY;
  /**
   * Last move code applied, or -1 after start; it is kept so that later calls with -1 slide in the
   * same direction.
   */
  public static int direction;
  /**
   * Radius in cells of the block marked dirty by highlight, so 1 covers a 3 by 3 block.
   */
  private static int spanX = 1;
  private static int spanY = 1;

  private BoardCursor() {}

  /**
   * Puts both the logical and drawn cell at (startX, startY) with no slide in progress; the
   * coordinates are not range-checked here.
   */
  public static void start(GameController app, int startX, int startY, SpriteSheet sprite) {
    BoardCursor.app = app;
    BoardCursor.sprite = sprite;
    baseX = cellX = startX;
    baseY = cellY = startY;
    originX = Board.screenX(0);
    originY = Board.screenY(0);
    offsetX = 0;
    offsetY = 0;
    direction = -1;
    isMoving = false;
  }

  // Move codes: 0 up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6 down-left, 7 up-left.
  public static void applyMove(int move) {
    // -1 means no new input: direction and isMoving are left untouched, so any slide in progress
    // continues below.
    if (move != -1) {
      direction = move;
      isMoving = true;
    }
    // Each helper first copies the old base coordinate into cellX/cellY, so the sprite starts from
    // the cell being left; diagonal codes change both axes.
    switch (move) {
      case 0:
        moveUp();
        break;
      case 1:
        moveRight();
        break;
      case 2:
        moveDown();
        break;
      case 3:
        moveLeft();
        break;
      case 4:
        moveUp();
        moveRight();
        break;
      case 5:
        moveDown();
        moveRight();
        break;
      case 6:
        moveDown();
        moveLeft();
        break;
      case 7:
        moveUp();
        moveLeft();
        break;
    }

    // A diagonal slide moves both offsets by 5 per call, so both axes reach the 11-pixel limit on
    // the same call unless one of them wraps at the edge.
    if (isMoving) {
      switch (direction) {
        case 0: {
          slideUp();
          break;
        }
        case 1: {
          slideRight();
          break;
        }
        case 2: {
          slideDown();
          break;
        }
        case 3: {
          slideLeft();
          break;
        }
        case 4: {
          slideUp();
          slideRight();
          break;
        }
        case 5: {
          slideRight();
          slideDown();
          break;
        }
        case 6: {
          slideDown();
          slideLeft();
          break;
        }
        case 7: {
          slideLeft();
          slideUp();
          break;
        }
      }
      // Each slide step moves 5 pixels, so the 11-pixel threshold is crossed on the third step (15
      // pixels); at that point the cursor snaps to the target cell and the move is reported
      // finished. A slide that wrapped at the board edge has stopped the move, and snaps too.
      if (!isMoving || Math.abs(offsetX) >= 11 || Math.abs(offsetY) >= 11) {
        offsetX = 0;
        offsetY = 0;
        cellY = baseY;
        cellX = baseX;
        isMoving = false;
        BoardCanvas.clearPendingMove();
      }
    }
    // Marks the block around the drawn cell dirty on every call, including after a snap, when
    // cellX/cellY already equal the target.
    highlight(cellX, cellY);
  }

  /**
   * Moving up from row 0 wraps the target to row 7. The other three helpers wrap the same way at
   * their edges, which keeps the base cell within 0..7.
   */
  private static void moveUp() {
    if (baseY > 0) {
      cellY = baseY;
      baseY--;
    } else {
      cellY = baseY;
      baseY = 7;
    }
  }

  private static void moveRight() {
    if (baseX < 7) {
      cellX = baseX;
      baseX++;
    } else {
      cellX = baseX;
      baseX = 0;
    }
  }

  private static void moveDown() {
    if (baseY < 7) {
      cellY = baseY;
      baseY++;
    } else {
      cellY = baseY;
      baseY = 0;
    }
  }

  private static void moveLeft() {
    if (baseX > 0) {
      cellX = baseX;
      baseX--;
    } else {
      cellX = baseX;
      baseX = 7;
    }
  }

  /**
   * At the board edge the slide cannot animate across the wrap. The old cell's area is marked
   * dirty, the drawn cell jumps to the far edge and isMoving is cleared, so applyMove snaps at
   * once. Example: base row 0 moving up gives cellY 0 and baseY 7, so this branch runs, and the
   * snap then sets cellY to 7.
   */
  private static void slideUp() {
    if (cellY > 0) {
      offsetY -= 5;
    } else {
      highlight(cellX, 0);
      cellY = 7;
      offsetX = 0;
      offsetY = 0;
      isMoving = false;
    }
  }

  /**
   * Same as slideUp, for the right edge, with column 7 wrapping to 0.
   */
  private static void slideRight() {
    if (cellX < 7) {
      offsetX += 5;
    } else {
      highlight(7, cellY);
      cellX = 0;
      offsetX = 0;
      offsetY = 0;
      isMoving = false;
    }
  }

  private static void slideDown() {
    if (cellY < 7) {
      offsetY += 5;
    } else {
      highlight(cellX, 7);
      cellY = 0;
      offsetX = 0;
      offsetY = 0;
      isMoving = false;
    }
  }

  private static void slideLeft() {
    if (cellX > 0) {
      offsetX -= 5;
    } else {
      highlight(0, cellY);
      cellX = 7;
      offsetX = 0;
      offsetY = 0;
      isMoving = false;
    }
  }

  /**
   * Marks every square within spanX columns and spanY rows of (left, top) dirty through
   * Board.addDirtySquare, skipping positions off the 8 by 8 board. Offsets left after applyMove
   * returns are at most 10 pixels, so the sprite only reaches into neighbouring cells, and this
   * block covers them.
   */
  public static void highlight(int left, int top) {
    for (int y = top + spanY; y >= top - spanY; y--) {
      for (int x = left + spanX; x >= left - spanX; x--) {
        if (x >= 0 && x < 8 && y >= 0 && y < 8) {
          Board.addDirtySquare(x, y, true);
        }
      }
    }
  }

  /**
   * Clears hidden and marks the area around the logical cell dirty, so the next draw repaints the
   * cursor there.
   */
  public static void refresh() {
    hidden = false;
    highlight(baseX, baseY);
  }

  // Queues the single steps leading from the current cell to the target cell.
  public static void walkTo(int toCol, int toRow) {
    // Plans from baseX/baseY without changing any cursor state; only BoardCanvas's queue is
    // filled. The path never wraps across the board edge. Nothing is queued when the target is the
    // current cell.
    int currentCol = baseX;
    int currentRow = baseY;

    if (toCol == currentCol) {
      int dir;
      if (toRow > currentRow) {
        dir = +1;
      } else {
        dir = -1;
      }
      // The update clause queues a move after each row step, so one code (2 down, 0 up) is queued
      // per row crossed.
      for (; currentRow != toRow; BoardCanvas.queueMove(dir == +1 ? 2 : 0)) {
        currentRow += dir;
      }
    } else if (toRow == currentRow) {
      int dir;
      if (toCol > currentCol) {
        dir = +1;
      } else {
        dir = -1;
      }
      for (; currentCol != toCol; BoardCanvas.queueMove(dir == +1 ? 1 : 3)) {
        currentCol += dir;
      }
    } else {
      // A target off both lines is reached by going straight until the remaining column and row
      // gaps match, then going diagonally. Example: from (1, 1) to (3, 6) the row gap 5 exceeds
      // the column gap 2, so three down moves reach row 4, then two down-right moves (5) reach (3,
      // 6).
      if (toRow > currentRow) {

        // When the gaps are already equal, the column loop below runs zero times and the path is
        // purely diagonal.
        if (Math.abs(toRow - currentRow) > Math.abs(toCol - currentCol)) {
          for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
            currentRow++;
            BoardCanvas.queueMove(2);
          }
        } else {
          if (toCol > currentCol) {
            for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
              currentCol++;
              BoardCanvas.queueMove(1);
            }
          } else {
            for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
              currentCol--;
              BoardCanvas.queueMove(3);
            }
          }
        }
        int dir;
        if (toCol > currentCol) {
          dir = +1;
        } else {
          dir = -1;
        }
        // Both coordinates reach the target on the same step, because the gaps were equalised
        // above.
        while (toCol != currentCol && toRow != currentRow) {
          currentCol += dir;
          currentRow++;
          BoardCanvas.queueMove(
              dir == +1 ? 5 : 6);
        }
      } else {

        // Mirror of the branch above for targets at a smaller row index, using up (0), up-right
        // (4) and up-left (7).
        if (Math.abs(toRow - currentRow) > Math.abs(toCol - currentCol)) {
          for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
            currentRow--;
            BoardCanvas.queueMove(0);
          }
        } else {
          if (toCol > currentCol) {
            for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
              currentCol++;
              BoardCanvas.queueMove(1);
            }
          } else {
            for (; Math.abs(currentCol - toCol) != Math.abs(currentRow - toRow); ) {
              currentCol--;
              BoardCanvas.queueMove(3);
            }
          }
        }
        int dir;
        if (toCol > currentCol) {
          dir = +1;
        } else {
          dir = -1;
        }
        while (toCol != currentCol && toRow != currentRow) {
          currentCol += dir;
          currentRow--;
          BoardCanvas.queueMove(
              dir == +1 ? 4 : 7);
        }
      }
    }
  }

  // Tiles are 12 pixels wide and high.
  public static void draw(Graphics g) {
    // The board origin is read again on every frame, so the cursor follows any change in Board's
    // screen position.
    originX = Board.screenX(0);
    originY = Board.screenY(0);
    if (hidden) {
      return;
    }
    // Phases other than 2, 3, 5 and 6 draw no cursor.
    switch (GameController.getPhase()) {
      case 2:
      case 6: {
        sprite.setState(0);
        sprite.setFrame(3);
        sprite.draw(g, originX + (offsetX + cellX * 12),
            originY + (offsetY + cellY * 12));
        return;
      }
      case 3:
      case 5: {
        // Draws the selected piece first, then a cursor frame on top of it. Frame 5 is used when
        // the logical target cell, converted through Board.displayColumn and displayRow, is a
        // valid target, and frame 4 otherwise. The check uses baseX/baseY, while both sprites are
        // drawn at the sliding position.
        sprite.setState(1);
        sprite.setFrame(app.game.selectedPiece);
        sprite.draw(g, originX + (offsetX + cellX * 12),
            originY + (offsetY + cellY * 12));

        sprite.setState(0);
        if (app.game.isValidTarget(app.game.board, Board.displayColumn(baseX), Board.displayRow(baseY))) {
          sprite.setFrame(5);
        } else {
          sprite.setFrame(4);
        }
        sprite.draw(g, originX + (offsetX + cellX * 12),
            originY + (offsetY + cellY * 12));
        break;
      }
    }
  }
}
