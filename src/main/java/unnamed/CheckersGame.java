/*
 * Applies checkers rules on top of Board: it lays out or restores the position, decides which
 * squares the selected piece may reach, enforces compulsory captures, marks and removes jumped
 * pieces, crowns men, keeps each side's capture count and reports whether the game has ended. Each
 * step is checked against the last cell of legalMoves, and a jumped piece is held as marker 5
 * (man) or 6 (king) in jumpedSquares until removeJumpedPiece clears it or clearLegalMoves restores
 * it. GameController.turn picks the side: on turn 1 pieces 0 and 2 move toward row 0, on turn 2
 * pieces 1 and 3 move toward row 7, and 4 is an empty square. Checks that switch
 * GameController.turn for a moment switch it back before each return.
 */
package unnamed;

import java.util.Vector;

public final class CheckersGame extends Board {
    /**
     * Set by crown when the piece that just landed was crowned, so that clearLegalMoves can
     * turn it back into a man if the move is taken back.
     */
    public static boolean kingPending = false;
    /**
     * Captures made on turn 2; removeJumpedPiece adds one per piece taken, and getOutcome and the
     * labels read it.
     */
    private int blackScore;
    /**
     * Captures made on turn 1, counted the same way as blackScore.
     */
    private int whiteScore;

    /**
     * Labels are built from the scores before the board exists, and jumpedSquares is created
     * before any jump can be marked. The closing announceMustJump(null) scans the whole board, so
     * a restored position that already demands a capture shows need_kill at once.
     */
    public CheckersGame(byte[] data, int blackScore, int whiteScore) {
        super(Localizer.get("checkers"));
        this.blackScore = blackScore;
        this.whiteScore = whiteScore;
        updateLeftLabel();
        updateRightLabel();
        setupBoard(data);
        this.jumpedSquares = new Vector();
        announceMustJump(null);
    }

    private void setupBoard(byte[] data) {
        if (data != null) {
            deserialize(data, 1);
        } else {
            // Outer loop walks columns 0..7 while j flips parity: column 0 gets row 1, column 1
            // gets rows 0 and 2, and so on, which puts 12 pieces of code 1 on the dark squares of
            // rows 0-2.
            int j = 0;

            int i;
            for (i = 0; i < 8; j = (j + 1) % 2) {
                for (int y = 1 - j; y < 3; y += 2) {
                    setPiece(board, (byte) i, (byte) y, (byte) 1);
                }

                ++i;
            }

            // Mirror of the loop above, walking columns 7..0: column 7 gets row 6, column 6 gets
            // rows 5 and 7, giving 12 pieces of code 0 on rows 5-7.
            i = 7;

            for (j = 1; i >= 0; j = (j + 1) % 2) {
                for (int yx = 5 + j; yx < 8; yx += 2) {
                    setPiece(board, (byte) i, (byte) yx, (byte) 0);
                }

                --i;
            }

        }
    }

    /**
     * Modes 0 and 2 show the white score. Mode 4 shows the local nickname with the score of the
     * local colour (myColor 0 reads whiteScore). Any other mode keeps the old text but still marks
     * the labels for redraw.
     */
    public final void updateLeftLabel() {
        switch (GameController.screenMode) {
            case 0:
            case 2:
                leftLabel = Localizer.get("white") + ": " + whiteScore;
                break;
            case 4:
                leftLabel = ChatConnection.nickname + ": ";
                leftLabel = leftLabel + (GameController.myColor == 0 ? whiteScore : blackScore);
        }

        markLabelsDirty();
    }

    public final void updateRightLabel() {
        switch (GameController.screenMode) {
            case 0:
            case 2:
                rightLabel = Localizer.get("black") + ": " + blackScore;
                break;
            case 4:
                // The opponent name is prefixed with "+" while ChatConnection.loggedIn is true and
                // "-" otherwise, and it is followed by the score of the colour opposite myColor.
                rightLabel = (ChatConnection.loggedIn ? "+" : "-") + ChatConnection.opponentName + ": ";
                rightLabel = rightLabel + (GameController.myColor == 0 ? blackScore : whiteScore);
        }

        markLabelsDirty();
    }

    /**
     * Returns a new array with blackScore at index 0 and whiteScore at index 1.
     */
    public final int[] getScores() {
        int[] i;
        (i = new int[2])[0] = this.blackScore;
        i[1] = this.whiteScore;
        return i;
    }

    /**
     * x0 and y0 are added to blackScore and whiteScore. If either total reaches 12, the number of
     * pieces each side starts with, the result is 1. The result is 2 when neither side can move,
     * or in the 11-11 king ending below. It is 1 when the side not on turn cannot move, and 3
     * otherwise.
     */
    public final int getOutcome(byte[][] board, int x0, int y0) {
        x0 += this.blackScore;
        y0 += this.whiteScore;
        if (x0 < 12 && y0 < 12) {
            // With 11 captures each, one piece per side is left. If both are kings, the result is
            // 2 unless the side not on turn has a capture, in which case it is 3. With fewer than
            // two kings the code falls through to the move checks.
            if (y0 == 11 && x0 == 11) {
                int i = 0;
                int x = 1;

                // Visits only dark squares: row 0 uses odd columns, row 1 even ones, and so on,
                // because x flips after each row.
                for (int y = 0; y < 8; y++) {
                    for (int col = x; col < 8; col += 2) {
                        byte piece;
                        if ((piece = getPiece(board, col, y)) == 2 || piece == 3) {
                            ++i;
                        }

                        if (i == 2) {
                            // check the opponent's jumps, then restore the side to move
                            byte prevTurn = GameController.turn;
                            GameController.turn = GameController.turn == 1 ? (byte) 2 : (byte) 1;
                            this.updateMustJump(board, null);
                            GameController.turn = prevTurn;
                            if (!mustJump) {
                                return 2;
                            }

                            return 3;
                        }
                    }

                    x = (x + 1) % 2;
                }
            }

            // Both helpers rewrite legalMoves, selectedPiece and mustJump as they go, so after
            // getOutcome those fields describe the last square they probed, not the player's
            // selection.
            boolean i1 = this.cannotMoveOnTurnOne(board);
            boolean j1 = this.cannotMoveOnTurnTwo(board);
            if (i1 && j1) {
                return 2;
            } else {
                // Only the side not on turn is tested here. On turn 1 a blocked turn-2 side gives
                // 1, and on turn 2 a blocked turn-1 side gives 1.
                switch (GameController.turn) {
                    case 1:
                        if (j1) {
                            return 1;
                        }
                        break;
                    case 2:
                        if (i1) {
                            return 1;
                        }
                }

                return 3;
            }
        } else {
            return 1;
        }
    }

    /**
     * Recomputes mustJump for the side on turn, either over the whole board or for one landing
     * cell, and shows need_kill if a capture is compulsory.
     */
    public final void announceMustJump(Cell lastCell) {
        this.updateMustJump(board, lastCell);
        if (mustJump) {
            // In mode 4 the message appears only when it is the local side's turn: myColor 0 pairs
            // with turn 1 and myColor 1 with turn 2. Any other myColor shows it regardless.
            if (GameController.screenMode == 4) {
                switch (GameController.myColor) {
                    case 0:
                        if (GameController.turn != 1) {
                            return;
                        }
                        break;
                    case 1:
                        if (GameController.turn != 2) {
                            return;
                        }
                        break;
                    default:
                        setMessage("need_kill");
                        return;
                }
            }

            setMessage("need_kill");
        }

    }

    /**
     * A null cell scans every dark square and stops at the first piece of the side on turn that
     * can capture. A given cell tests only that square, which is how a multi-jump checks whether
     * the piece that just landed must keep jumping.
     */
    public final void updateMustJump(byte[][] board, Cell cell) {
        byte playerMan;
        byte playerKing;
        byte enemyMan;
        byte enemyKing;
        if (GameController.turn == 1) {
            playerMan = 0;
            playerKing = 2;
            enemyMan = 1;
            enemyKing = 3;
        } else {
            playerMan = 1;
            playerKing = 3;
            enemyMan = 0;
            enemyKing = 2;
        }

        mustJump = false;
        if (cell == null) {
            int x = 1;

            for (int y = 0; y < 8; y++) {
                for (int i = x; i < 8; i += 2) {
                    mustJump = this.canCaptureFrom(board, (byte) i, (byte) y, enemyMan, enemyKing, playerMan, playerKing);
                    if (mustJump) {
                        return;
                    }
                }

                x = (x + 1) % 2;
            }
        } else {
            mustJump = this.canCaptureFrom(board, (byte) cell.col, (byte) cell.row, enemyMan, enemyKing, playerMan, playerKing);
        }

    }

    /**
     * True if the piece on (col,row) belongs to the given side and has an enemy next to it, or for
     * a king further along a diagonal, with an empty square directly behind that enemy.
     */
    private boolean canCaptureFrom(byte[][] board, byte col, byte row, byte enemyMan, byte enemyKing, byte playerMan, byte playerKing) {
        if (getPiece(board, col, row) == playerMan) {
            // Men are tested in all four directions, so a man may also capture backward.
            if ((getPiece(board, col - 1, row - 1) == enemyMan || getPiece(board, col - 1, row - 1) == enemyKing) && getPiece(board, col - 2, row - 2) == 4) {
                return true;
            }

            if ((getPiece(board, col + 1, row - 1) == enemyMan || getPiece(board, col + 1, row - 1) == enemyKing) && getPiece(board, col + 2, row - 2) == 4) {
                return true;
            }

            if ((getPiece(board, col - 1, row + 1) == enemyMan || getPiece(board, col - 1, row + 1) == enemyKing) && getPiece(board, col - 2, row + 2) == 4) {
                return true;
            }

            if ((getPiece(board, col + 1, row + 1) == enemyMan || getPiece(board, col + 1, row + 1) == enemyKing) && getPiece(board, col + 2, row + 2) == 4) {
                return true;
            }
        }

        if (getPiece(board, col, row) == playerKing) {
            // each diagonal: skip the empty squares, then look for an enemy with an empty square behind it
            byte x1 = 1;
            byte y1 = -1;
            for (; col + x1 < 7 && row + y1 > 0 && getPiece(board, col + x1, row + y1) == 4; x1++, y1--) {
            }

            if ((getPiece(board, col + x1, row + y1) == enemyMan || getPiece(board, col + x1, row + y1) == enemyKing)
                    && getPiece(board, col + x1 + 1, row + y1 - 1) == 4) {
                return true;
            }

            byte x2 = -1;
            byte y2 = -1;
            for (; col + x2 > 0 && row + y2 > 0 && getPiece(board, col + x2, row + y2) == 4; x2--, y2--) {
            }

            if ((getPiece(board, col + x2, row + y2) == enemyMan || getPiece(board, col + x2, row + y2) == enemyKing)
                    && getPiece(board, col + x2 - 1, row + y2 - 1) == 4) {
                return true;
            }

            byte x3 = -1;
            byte y3 = 1;
            for (; col + x3 > 0 && row + y3 > 0 && getPiece(board, col + x3, row + y3) == 4; x3--, y3++) {
            }

            if ((getPiece(board, col + x3, row + y3) == enemyMan || getPiece(board, col + x3, row + y3) == enemyKing)
                    && getPiece(board, col + x3 - 1, row + y3 + 1) == 4) {
                return true;
            }

            byte x4 = 1;
            byte y4 = 1;
            for (; col + x4 > 0 && row + y4 > 0 && getPiece(board, col + x4, row + y4) == 4; x4++, y4++) {
            }

            if ((getPiece(board, col + x4, row + y4) == enemyMan || getPiece(board, col + x4, row + y4) == enemyKing)
                    && getPiece(board, col + x4 + 1, row + y4 + 1) == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether the selected piece may step from the last cell of legalMoves to (x,y). The
     * target must be on the board, have a non-zero marker and be empty. The first path cell is
     * accepted without further checks.
     */
    public final boolean isValidTarget(byte[][] board, int x, int y) {
        if (x < 8 && x >= 0 && y >= 0 && y < 8) {
            if (getMarker(board, x, y) == 0) {
                return false;
            } else if (getPiece(board, x, y) != 4) {
                return false;
            } else {
                Cell first = (Cell) legalMoves.elementAt(0);
                if (x == first.col && y == first.row) {
                    return true;
                }

                Cell last = (Cell) legalMoves.lastElement();
                // When a capture is compulsory, a king must also pass scanCaptureLine. Its landing
                // square is refused when another square on the same landing run allows a further
                // jump and this one does not. The step itself must then be a capture by isCapture.
                if (mustJump) {
                    if (selectedPiece == 2 || selectedPiece == 3) {
                        if (Math.abs(last.col - x) != Math.abs(last.row - y)) {
                            return false;
                        }

                        // Direction codes for scanCaptureLine follow from these tests: 4 for
                        // larger column and smaller row, 7 for both smaller, 6 for smaller column
                        // and larger row, 5 for both larger.
                        if (x > last.col && y < last.row) {
                            if (this.scanCaptureLine(board, 4, x, y)) {
                                return false;
                            }
                        } else if (x < last.col && y < last.row) {
                            if (this.scanCaptureLine(board, 7, x, y)) {
                                return false;
                            }
                        } else if (x < last.col && y > last.row) {
                            if (this.scanCaptureLine(board, 6, x, y)) {
                                return false;
                            }
                        } else if (x > last.col && y > last.row && this.scanCaptureLine(board, 5, x, y)) {
                            return false;
                        }
                    }

                    Cell lastCell = (Cell) legalMoves.lastElement();
                    return this.isCapture(board, Cell.of(lastCell.col, lastCell.row), x, y);
                }

                // A quiet king move must lie on a diagonal with every square up to and including
                // the target empty. Only the loop matching the direction runs. From last (2,5) to
                // (4,3), the first loop checks (3,4) and (4,3), while the other three stop at once
                // because x is not smaller and y is not larger.
                if (selectedPiece != 0 && selectedPiece != 1) {
                    if (selectedPiece == 2 || selectedPiece == 3) {
                        if (Math.abs(last.col - x) != Math.abs(last.row - y)) {
                            return false;
                        }

                        // every square along the king's path must be empty
                        int x1 = last.col + 1;
                        int y1 = last.row - 1;
                        for (; x1 <= x && y1 >= y; x1++, y1--) {
                            if (getPiece(board, x1, y1) != 4) {
                                return false;
                            }
                        }

                        int x2 = last.col - 1;
                        int y2 = last.row - 1;
                        for (; x2 >= x && y2 >= y; x2--, y2--) {
                            if (getPiece(board, x2, y2) != 4) {
                                return false;
                            }
                        }

                        int x3 = last.col - 1;
                        int y3 = last.row + 1;
                        for (; x3 >= x && y3 <= y; x3--, y3++) {
                            if (getPiece(board, x3, y3) != 4) {
                                return false;
                            }
                        }

                        int x4 = last.col + 1;
                        int y4 = last.row + 1;
                        for (; x4 <= x && y4 <= y; x4++, y4++) {
                            if (getPiece(board, x4, y4) != 4) {
                                return false;
                            }
                        }

                        return true;
                    }
                } else {
                    // A man that does not capture moves one square forward only: to row-1 on turn
                    // 1 and to row+1 on turn 2, either column.
                    if (GameController.turn == 1) {
                        if (x == last.col + 1 && y == last.row - 1) {
                            return true;
                        }
                    } else if (x == last.col - 1 && y == last.row + 1) {
                        return true;
                    }

                    if (GameController.turn == 1) {
                        if (x == last.col - 1 && y == last.row - 1) {
                            return true;
                        }
                    } else if (x == last.col + 1 && y == last.row + 1) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Starting from the target, this walks back over empty squares to the first square after the
     * captured piece. It then walks forward along the landing run, testing each square for a jump
     * on the crossing diagonal. It returns false as soon as the target itself allows such a jump,
     * and true only if some other square on the run does.
     */
    private boolean scanCaptureLine(byte[][] board, int dir, int x, int y) {
        boolean found = false;
        int scanX = x;
        int scanY = y;
        // walk back to the end of the empty run, then scan forward for squares that allow a further jump
        switch (dir) {
            case 4:
                for (; getPiece(board, scanX, scanY) == 4; scanX--, scanY++) {
                }
                scanX++;
                scanY--;
                for (; scanX < 7 && scanY > 0 && getPiece(board, scanX, scanY) == 4; scanX++, scanY--) {
                    if (this.canJumpMainDiagonal(board, scanX, scanY)) {
                        if (scanX == x && scanY == y) {
                            return false;
                        }

                        found = true;
                    }
                }
                break;
            case 5:
                for (; getPiece(board, scanX, scanY) == 4; scanX--, scanY--) {
                }
                scanX++;
                scanY++;
                for (; scanX < 7 && scanY < 7 && getPiece(board, scanX, scanY) == 4; scanX++, scanY++) {
                    if (this.canJumpAntiDiagonal(board, scanX, scanY)) {
                        if (scanX == x && scanY == y) {
                            return false;
                        }

                        found = true;
                    }
                }
                break;
            case 6:
                for (; getPiece(board, scanX, scanY) == 4; scanX++, scanY--) {
                }
                scanX--;
                scanY++;
                for (; scanX > 0 && scanY < 7 && getPiece(board, scanX, scanY) == 4; scanX--, scanY++) {
                    if (this.canJumpMainDiagonal(board, scanX, scanY)) {
                        if (scanX == x && scanY == y) {
                            return false;
                        }

                        found = true;
                    }
                }
                break;
            case 7:
                for (; getPiece(board, scanX, scanY) == 4; scanX++, scanY++) {
                }
                scanX--;
                scanY--;
                for (; scanX > 0 && scanY > 0 && getPiece(board, scanX, scanY) == 4; scanX--, scanY--) {
                    if (this.canJumpAntiDiagonal(board, scanX, scanY)) {
                        if (scanX == x && scanY == y) {
                            return false;
                        }

                        found = true;
                    }
                }
                break;
            default:
                break;
        }

        return found;
    }

    /**
     * Tests a king jump from (x,y) along the diagonal where column rises as row falls, landing two
     * squares away. Directions 5 and 7 use it because it crosses their line of travel.
     */
    private boolean canJumpAntiDiagonal(byte[][] board, int x, int y) {
        int x1 = x + 2;
        int y1 = y - 2;
        if (x1 <= 7 && y1 >= 0 && getPiece(board, x1, y1) == 4 && this.isCapture(board, Cell.of(x, y), x1, y1)) {
            return true;
        }

        int x2 = x - 2;
        int y2 = y + 2;
        if (x2 >= 0 && y2 <= 7 && getPiece(board, x2, y2) == 4 && this.isCapture(board, Cell.of(x, y), x2, y2)) {
            return true;
        }

        return false;
    }

    /**
     * Tests a king jump from (x,y) along the diagonal where column and row rise together, landing
     * two squares away. Directions 4 and 6 use it because it crosses their line of travel.
     */
    private boolean canJumpMainDiagonal(byte[][] board, int x, int y) {
        int x1 = x - 2;
        int y1 = y - 2;
        if (x1 >= 0 && y1 >= 0 && getPiece(board, x1, y1) == 4 && this.isCapture(board, Cell.of(x, y), x1, y1)) {
            return true;
        }

        int x2 = x + 2;
        int y2 = y + 2;
        if (x2 <= 7 && y2 <= 7 && getPiece(board, x2, y2) == 4 && this.isCapture(board, Cell.of(x, y), x2, y2)) {
            return true;
        }

        return false;
    }

    /**
     * The result is true only for a capture. For kings the path from the start
     * must be empty up to one jumpable piece, with at least one empty square behind it up to the
     * target. For men the piece halfway along a two-square jump must be jumpable.
     */
    public final boolean isCapture(byte[][] board, Cell firstCell, int destX, int destY) {
        int capX = 0;
        int capY = 0;
        if (selectedPiece != 1 && selectedPiece != 0) {
            if (selectedPiece == 3 || selectedPiece == 2) {
                if (Math.abs(firstCell.col - destX) != Math.abs(firstCell.row - destY)) {
                    return false;
                }

                // the first occupied square must be capturable and everything behind it up to the target empty
                boolean foundCapture = false;
                // Example: a king on (2,5) with target (5,2). The scan passes empty (3,4), stops
                // on the piece at (4,3), then finds (5,2) empty, so foundCapture becomes true. If
                // that piece is an enemy, the result is true. If no piece lies before the target,
                // the scan stops on the target, nothing follows it and the result is false.
                if (destX > firstCell.col && destY < firstCell.row) {
                    int scanX = firstCell.col + 1;
                    int scanY = firstCell.row - 1;
                    for (; getPiece(board, scanX, scanY) == 4 && scanX != destX && scanY != destY; scanX++, scanY--) {
                    }

                    int nextX = scanX + 1;
                    int nextY = scanY - 1;
                    while (nextX <= destX && nextY >= destY) {
                        if (getPiece(board, nextX, nextY) != 4) {
                            foundCapture = false;
                            break;
                        }

                        nextX++;
                        nextY--;
                        foundCapture = true;
                    }

                    if (isEnemyPiece(board, scanX, scanY) && foundCapture) {
                        return true;
                    }

                    return false;
                }

                if (destX < firstCell.col && destY < firstCell.row) {
                    int scanX = firstCell.col - 1;
                    int scanY = firstCell.row - 1;
                    for (; getPiece(board, scanX, scanY) == 4 && scanX != destX && scanY != destY; scanX--, scanY--) {
                    }

                    int nextX = scanX - 1;
                    int nextY = scanY - 1;
                    while (nextX >= destX && nextY >= destY) {
                        if (getPiece(board, nextX, nextY) != 4) {
                            foundCapture = false;
                            break;
                        }

                        nextX--;
                        nextY--;
                        foundCapture = true;
                    }

                    if (isEnemyPiece(board, scanX, scanY) && foundCapture) {
                        return true;
                    }

                    return false;
                }

                if (destX < firstCell.col && destY > firstCell.row) {
                    int scanX = firstCell.col - 1;
                    int scanY = firstCell.row + 1;
                    for (; getPiece(board, scanX, scanY) == 4 && scanX != destX && scanY != destY; scanX--, scanY++) {
                    }

                    int nextX = scanX - 1;
                    int nextY = scanY + 1;
                    while (nextX >= destX && nextY <= destY) {
                        if (getPiece(board, nextX, nextY) != 4) {
                            foundCapture = false;
                            break;
                        }

                        nextX--;
                        nextY++;
                        foundCapture = true;
                    }

                    if (isEnemyPiece(board, scanX, scanY) && foundCapture) {
                        return true;
                    }

                    return false;
                }

                if (destX > firstCell.col && destY > firstCell.row) {
                    int scanX = firstCell.col + 1;
                    int scanY = firstCell.row + 1;
                    for (; getPiece(board, scanX, scanY) == 4 && scanX != destX && scanY != destY; scanX++, scanY++) {
                    }

                    int nextX = scanX + 1;
                    int nextY = scanY + 1;
                    while (nextX <= destX && nextY <= destY) {
                        if (getPiece(board, nextX, nextY) != 4) {
                            foundCapture = false;
                            break;
                        }

                        nextX++;
                        nextY++;
                        foundCapture = true;
                    }

                    if (isEnemyPiece(board, scanX, scanY) && foundCapture) {
                        return true;
                    }

                    return false;
                }
            }

            return false;
        } else {
            // A man's capture must land exactly two squares away on a diagonal, and the piece
            // checked is the one halfway. For any other destination capX and capY stay 0, so the
            // check falls on (0,0), a square the setup loops never fill.
            if (destX == firstCell.col + 2 && destY == firstCell.row - 2) {
                capX = destX - 1;
                capY = destY + 1;
            } else if (destX == firstCell.col + 2 && destY == firstCell.row + 2) {
                capX = destX - 1;
                capY = destY - 1;
            } else if (destX == firstCell.col - 2 && destY == firstCell.row + 2) {
                capX = destX + 1;
                capY = destY - 1;
            } else if (destX == firstCell.col - 2 && destY == firstCell.row - 2) {
                capX = destX + 1;
                capY = destY + 1;
            }

            return isEnemyPiece(board, capX, capY);
        }
    }

    /**
     * Only after at least one jump in this move does it recheck the landing square alone.
     * Otherwise it returns mustJump as it already stands.
     */
    public final boolean canJumpAgain(byte[][] board, int x, int y) {
        if (!jumpedSquares.isEmpty()) {
            this.announceMustJump(Cell.of(x, y));
        }

        return mustJump;
    }

    /**
     * Steps from the last path cell toward (x,y) and marks only the first occupied square met,
     * which is the piece being jumped. The cell goes into jumpedSquares so it can be restored or
     * removed later.
     */
    public final void markJumped(byte[][] board, int x, int y) {
        Cell last = (Cell) legalMoves.lastElement();
        int i = 0;
        int j = 0;
        if (x > last.col && y < last.row) {
            i = 1;
            j = -1;
        } else if (x < last.col && y < last.row) {
            i = -1;
            j = -1;
        } else if (x < last.col && y > last.row) {
            i = -1;
            j = 1;
        } else if (x > last.col && y > last.row) {
            i = 1;
            j = 1;
        }

        int x2 = last.col + i;
        int y2 = last.row + j;
        for (; x2 != x && y2 != y; x2 += i, y2 += j) {
            if (getPiece(board, x2, y2) != 4) {
                jumpedSquares.addElement(Cell.of(x2, y2));
                // Kings become 6 and men become 5, so clearLegalMoves can tell which kind of piece
                // to put back.
                if (getPiece(board, x2, y2) != 0 && getPiece(board, x2, y2) != 1) {
                    setPiece(board, x2, y2, 6);
                } else {
                    setPiece(board, x2, y2, 5);
                }

                addDirtySquare(x2, y2, false);
                return;
            }
        }

    }

    /**
     * Empties the square and credits the capture to the side on turn: turn 1 raises whiteScore and
     * turn 2 raises blackScore. Both labels are then refreshed.
     */
    public final void removeJumpedPiece(byte[][] board, int x, int y) {
        setPiece(board, x, y, 4);
        addDirtySquare(x, y, false);
        if (GameController.turn == 1) {
            ++this.whiteScore;
        } else {
            ++this.blackScore;
        }

        this.updateLeftLabel();
        this.updateRightLabel();
    }

    /**
     * Undoes an unfinished move: each marker in jumpedSquares goes back to an opponent piece, with
     * 5 becoming a man and anything else a king, and a man crowned by the last crown call is
     * turned back into a man. The colours are chosen from GameController.turn, so the turn must
     * not have changed since the markers were set.
     */
    public final void clearLegalMoves() {
        super.clearLegalMoves();

        for (int i = 0; i < jumpedSquares.size(); ++i) {
            Cell hintSquare = (Cell) jumpedSquares.elementAt(i);
            if (GameController.turn == 1) {
                if (getPiece(board, hintSquare.col, hintSquare.row) == 5) {
                    setPiece(board, hintSquare.col, hintSquare.row, 1);
                } else {
                    setPiece(board, hintSquare.col, hintSquare.row, 3);
                }
            } else if (getPiece(board, hintSquare.col, hintSquare.row) == 5) {
                setPiece(board, hintSquare.col, hintSquare.row, 0);
            } else {
                setPiece(board, hintSquare.col, hintSquare.row, 2);
            }

            addDirtySquare(hintSquare.col, hintSquare.row, false);
        }

        // The square is the one at BoardCursor.baseX/baseY as mapped by displayColumn and
        // displayRow, and it is given back the man code of the side on turn.
        if (kingPending) {
            if (GameController.turn == 1) {
                setPiece(board, displayColumn(BoardCursor.baseX), displayRow(BoardCursor.baseY), 0);
                return;
            }

            setPiece(board, displayColumn(BoardCursor.baseX), displayRow(BoardCursor.baseY), 1);
        }

    }

    /**
     * Hands the Cell objects of both paths to Cell.recycleAll and forgets the jumped squares, so a
     * later clearLegalMoves restores nothing from this move.
     */
    public final void finishTurn() {
        Cell.recycleAll(pathSquares);
        Cell.recycleAll(legalMoves);
        jumpedSquares.removeAllElements();
    }

    /**
     * Promotes a man of the side on turn that stands on the far row: row 0 for turn 1, row 7 for
     * turn 2. kingPending is set only when a promotion happens here, so clearLegalMoves can undo
     * it.
     */
    public final void crown(byte[][] board, int x, int y) {
        kingPending = false;
        if (GameController.turn == 1) {
            if (y == 0 && getPiece(board, x, y) == 0) {
                kingPending = true;
                setPiece(board, x, y, 2);
            }
        } else if (y == 7 && getPiece(board, x, y) == 1) {
            kingPending = true;
            setPiece(board, x, y, 3);
        }

    }

    /**
     * True when the turn-1 side has neither a capture nor any one-square step. One square suffices
     * for kings too, since a king that can slide at all can slide one square.
     */
    private boolean cannotMoveOnTurnOne(byte[][] board) {
        byte prevTurn = GameController.turn;
        GameController.turn = 1;
        legalMoves.removeAllElements();
        this.updateMustJump(board, null);
        if (mustJump) {
            GameController.turn = prevTurn;
            return false;
        } else {
            int x = 1;

            for (int y = 0; y < 8; x = (x + 1) % 2) {
                int col = x;

                while (col < 8) {
                    selectedPiece = getPiece(board, col, y);
                    if (selectedPiece == 0 || selectedPiece == 2) {
                        // legalMoves is reduced to this one cell so that isValidTarget measures
                        // steps from this piece.
                        legalMoves.insertElementAt(Cell.of(col, y), 0);
                        legalMoves.setSize(1);
                        if (this.isValidTarget(board, col - 1, y - 1) || this.isValidTarget(board, col + 1, y - 1)) {
                            GameController.turn = prevTurn;
                            return false;
                        }

                        // Only kings are also tried toward larger rows. Men of this side move only
                        // toward row 0.
                        if (selectedPiece == 2 && (this.isValidTarget(board, col - 1, y + 1) || this.isValidTarget(board, col + 1, y + 1))) {
                            GameController.turn = prevTurn;
                            return false;
                        }
                    }

                    col += 2;
                }

                ++y;
            }

            GameController.turn = prevTurn;
            return true;
        }
    }

    /**
     * Same test as cannotMoveOnTurnOne for the turn-2 side: men step toward larger rows, and kings
     * are also tried toward smaller rows.
     */
    private boolean cannotMoveOnTurnTwo(byte[][] board) {
        byte prevTurn = GameController.turn;
        GameController.turn = 2;
        legalMoves.removeAllElements();
        this.updateMustJump(board, null);
        if (mustJump) {
            GameController.turn = prevTurn;
            return false;
        } else {
            int x = 1;

            for (int y = 0; y < 8; x = (x + 1) % 2) {
                int col = x;

                while (col < 8) {
                    selectedPiece = getPiece(board, col, y);
                    if (selectedPiece == 1 || selectedPiece == 3) {
                        legalMoves.insertElementAt(Cell.of(col, y), 0);
                        legalMoves.setSize(1);
                        if (this.isValidTarget(board, col - 1, y + 1) || this.isValidTarget(board, col + 1, y + 1)) {
                            GameController.turn = prevTurn;
                            return false;
                        }

                        if (selectedPiece == 3 && (this.isValidTarget(board, col - 1, y - 1) || this.isValidTarget(board, col + 1, y - 1))) {
                            GameController.turn = prevTurn;
                            return false;
                        }
                    }

                    col += 2;
                }

                ++y;
            }

            GameController.turn = prevTurn;
            return true;
        }
    }
}
