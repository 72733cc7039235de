package unnamed;

/* corners game board */
public final class CornersBoard extends Board {
	/* markup */
	private int whiteCount, blackCount;

	/* moves */
	private static boolean multiJump = false;

	public CornersBoard(byte[] layout, int whiteCount, int blackCount)
	{
		super(Localizer.get("corners"));

		multiJump = false;

		/* markup */
		this.whiteCount = whiteCount;
		this.blackCount = blackCount;

		updateLeftLabel();
		updateRightLabel();

		/* init */
		initBoard(layout);
	}

	/* deserialize || create */
	private void initBoard(byte[] layout) {
		if (layout != null) {
			// A saved layout is restored; otherwise the two 3x4 corners are filled, columns 5-7 by
			// rows 0-3 with 1 and columns 0-2 by rows 4-7 with 0.
			deserialize(layout,
				1
			);
		} else {
			for (byte i = 5;i < 8; ++i) {
				for (byte j = 0;j < 4; ++j)
					setPiece(board, i, j, 1);
			} /* first corner */

			for (byte i = 0;i < 3; ++i) {
				for (byte j = 4;j < 8; ++j)
					setPiece(board, i, j, 0);
			} /* second corner */
		}
	}

	/* ...updates the left (white) label */
	public final void updateLeftLabel()
	{ /* {{{ */
		switch(GameController.screenMode) {
		case 0: case 2:
			leftLabel = Localizer.get("white") + ": " + whiteCount;
			break;

		case 4:
			leftLabel = ChatConnection.nickname + ": ";
			leftLabel+= (GameController.myColor == 0) ?
				whiteCount : blackCount;
			break;
		}

		/* redraw */
		markLabelsDirty();
	} /* }}} */

	/* ...updates the right (black) label */
	public final void updateRightLabel()
	{ /* {{{ */
		switch(GameController.screenMode) {
		case 0: case 2:
			rightLabel = Localizer.get("black") + ": " + blackCount;
			break;

		case 4:
			rightLabel = ChatConnection.loggedIn ?
				"+" : "-";
			rightLabel+= ChatConnection.opponentName + ": ";
			rightLabel+= (GameController.myColor == 0) ?
				blackCount : whiteCount;
			break;
		}

		/* redraw */
		markLabelsDirty();
	} /* }}} */

	/* ..returns scores */
	public final int[] getScores()
	{ /* {{{ */
		int result[] = new int[2];

		result[0] = whiteCount;
		result[1] = blackCount;

		return result;
	} /* }}} */

	/* ...counts pieces in both corners, 1 when a corner is filled */
	public final int getOutcome(byte[][] layout, int x, int y)
	{ /* {{{ */
		boolean allAround;
		// Also a scoring pass: whiteCount counts cells holding 0 in the top-right corner, that
		// is how far 0 has filled its target corner.
		int cell; allAround = true; whiteCount = 0;
		for (byte i = 5;i < 8; ++i) {
			for (byte j = 0;j < 4; ++j) {
				if ((cell = getPiece(layout, i, j)) != 0)
					allAround = false;
				else ++whiteCount;
			}
		}

		/* corner filled */
		if (allAround)
			return 1;

		// The black count is skipped if the first corner is already full, so blackCount then keeps
		// its earlier value.
		allAround = true; blackCount = 0;
		for (byte i = 0;i < 3; ++i) {
			for (byte j = 4;j < 8; ++j) {
				if ((cell = getPiece(layout, i, j)) != 1)
					allAround = false;
				else ++blackCount;
			}
		}

		/* refresh the labels */
		if (GameController.getPhase() != 4) {
			updateLeftLabel();
			updateRightLabel();
		}

		/* corner filled */
		if (allAround)
			return 1;
		
		// 3 means neither corner is complete yet.
		return 3;
	} /* }}} */

	/* ..source/destination validation */
	public final boolean isValidTarget(byte[][] layout, int x, int y)
	{ /* {{{ */
		/* не выходим за границы массива? */
		if (x >= 8 || x < 0 || y < 0 || y >= 8)
			return false;

		/* ячейка пустая? */
		if ((getPiece(layout, x, y)) != 4)
			return false;

		/* handy variables */
		Cell square;

		/* current selected */
		square = (Cell)legalMoves.elementAt(0);
		// Clicking the starting cell or the current end of the path is always accepted, which lets
		// the player end or cancel the move.
		if (x == square.col && y == square.row)
			return true;

		/* last cell of an entire move */
		square = (Cell)legalMoves.lastElement();
		if (x == square.col && y == square.row)
			return true;

		// Once a jump chain has begun, single steps to neighbours are no longer allowed; only
		// further jumps are.
		boolean adjacencyTest = (!multiJump) ? true : false;

		/* перемещаемся только на соседние?
			(короткий ход) */
		if (adjacencyTest &&
			((x <= square.col + 1 && x >= square.col - 1) &&
			(y <= square.row + 1 && y >= square.row - 1)))


			/* целевая ячейка не должна находиться
				по диагонали относительно текущей */
			return Math.abs(square.col - x) !=
				Math.abs(square.row - y);

		/* перемещаемся на ближайшую по прыжку? */
		if ((x == square.col + 2) &&
			(y == square.row) && (getPiece(layout, x - 1, y)) != 4)
			return true;

		/* jump over a piece, x - 2 */
		if ((x == square.col - 2) &&
			(y == square.row) && (getPiece(layout, x + 1, y)) != 4)
			return true;

		/* jump over a piece, y + 2 */
		if ((x == square.col) &&
			(y == square.row + 2) && (getPiece(layout, x, y - 1)) != 4)
			return true;

		/* jump over a piece, y - 2 */
		if ((x == square.col) &&
			(y == square.row - 2) && (getPiece(layout, x, y + 1)) != 4)
			return true;

		return false;
	} /* }}} */

	/* ...validate move */
	public final boolean isCapture(byte[][] l, Cell d, int x, int y)
	{ return false; }

	public final void markJumped(byte[][] l, int x, int y) {}

	public final void removeJumpedPiece(byte[][] layout, int x, int y)
	{}

	public final void crown(byte[][] sequence, int size, int type) { }

	/* ..can the jump continue from this cell? */
	public final boolean canJumpAgain(byte[][] model, int x, int y)
	{ /* {{{ */
		/* reset */
		multiJump = false;

		/* handy variables */
		Cell square = (Cell)legalMoves.lastElement();

		/* no move yet */
		if (square.col == x && square.row == y)
			return false;

		int jumps = -1;

		/* direction the last jump came from */
		if (square.row == y + 2)
			jumps = 2;

		else if (square.row == y - 2)
			jumps = 0;

		else if (square.col == x + 2)
			jumps = 1;

		else if (square.col == x - 2)
			jumps = 3;

		/* last move was adjacent */
		if (jumps == -1)
			return false;

		/* a further jump exists that doesn't lead back */
		if (getPiece(model, x, y - 2) == 4 &&
			getPiece(model, x, y - 1) != 4 && jumps != 0) {
			multiJump = true;

			return true;
		}

		if (getPiece(model, x + 2, y) == 4 &&
			getPiece(model, x + 1, y) != 4 && jumps != 1) {
			multiJump = true;

			return true;
		}

		if (getPiece(model, x, y + 2) == 4 &&
			getPiece(model, x, y + 1) != 4 && jumps != 2) {
			multiJump = true;

			return true;
		}

		if (getPiece(model, x - 2, y) == 4 &&
			getPiece(model, x - 1, y) != 4 && jumps != 3) {
			multiJump = true;

			return true;
		}

		/* nothing was found */
		return false;
	} /* }}} */

	/* ..finish */
	public final void finishTurn()
	{ /* {{{ */
		/* recycle cells */
		Cell.recycleAll(pathSquares);
		Cell.recycleAll(legalMoves);
	}

	public final void announceMustJump(Cell d) {}

	/* ...reset legal moves */
	public final void clearLegalMoves() {
		super.clearLegalMoves();

		multiJump = false;
	}

}
