package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Artificial intelligence player for the checkers
 * game
 */
public final class CheckersAi implements Channel {

    /**
     * AI logic uses this object to have access
     * to game logic functions
     */
    private Board board;
    /**
     * The game object on which the AI applies
     * its moves
     */
    private GameController game;
    /**
     * We keep track of which chain of moves (capture)
     * the AI finds best using this variable
     */
    private Vector bestPath;
    /**
     * Keep track of whether a piece is currently
     * promoted to a king or not. (AI must differentiate
     * between regular pieces and kings)
     */
    private boolean isKing;
    /**
     * Direction of the last added move path, so that
     * consecutive moves along the same diagonal extend
     * the previous path
     */
    private int lastDirection;
    /**
     * Square weights used to score moves, loaded
     * from "weights.res"
     */
    private int[][] weights;

    private static RecordStore store = null;

    // v--- CONSTRUCTOR(S) + CHANNEL ---v

    public GameController listener = null;

    /**
     * Constructs an AI "channel" of communication
     * between a host and computer player.
     */
    public CheckersAi(GameController game) {
        this.game = game;

        // Game type 2 scores moves by square weights,
        // which are loaded from a resource file.
        if (GameController.gameType == 2 &&
                GameController.screenMode == 0) {
            weights = new int[8][8];
            weights = Assets.loadMatrix("weights.res", 8, 8);
        }
        listener = game;
    }

    public final void attach(GameController gc) {
        this.listener = gc;
    }

    public final void connect(String host) {

    }

    public final void disconnect() {

    }

    public final int sendText(String host, long start, String text) {
        return 8;
    }

    public final int linkType() {
        return 0;
    }

    public final int sendMove(byte[] buffer) {
        byte[] move = null;
        switch (GameController.gameType) {
            case 1:
                move = encodeBestPathAlt();
                break;
            case 2:
                move = encodeBestPath();
                break;
        }

        // Send the best move to the host receive
        // interface wrapper function.
        if (GameController.getPhase() == 4 &&
                game.connection == this) {
            listener.onBoardReceived(move);
        }
        return 0;
    }

    public final int execute(byte[] buffer) {
        byte[] gameData;
        switch (buffer[0]) {
            case 7:
                // A save is refused while savedSquare is set, which the code treats as a move
                // still in progress. The game loop is resumed in both cases.
                if (game.game.savedSquare != -1) {
                    MessageToast.show(Localizer.get("f_move"), true);
                } else {
                    MessageToast.show(Localizer.get(saveGame() ? "saved" : "not_saved"), true);
                }

                // resume the game handling loop
                GameController.resumeGame();
                break;

            case 8:
                gameData = loadGame();
                // feed data to game handling implementation...
                game.startGame(gameData);
                break;
        }

        return 0;
    }

    // ^--- CONSTRUCTOR(S) + CHANNEL ---^


    // v-- SAVED GAMES ---v

    /**
     * Create an array of bytes containing information
     * about the current game so that it can be written
     * to the record store. Returns whether it was stored.
     */
    private boolean saveGame() {
        byte[] gameData = null;

        byte[] currentGame = game.game.serialize();
        byte[] data;
        // The saved record is laid out as turn byte, player-one score byte, player-two score byte,
        // then the serialized board. Scores are cast to byte, so a score above 127 wraps to a
        // negative value.
        data = new byte[3 + currentGame.length]; // +3 for the turn byte and the two score bytes
        data[0] = GameController.turn;
        int[] scores = game.game.getScores();
        data[1] = (byte) scores[0];
        data[2] = (byte) scores[1];
        System.arraycopy(currentGame, 0, data, 3, currentGame.length);
        gameData = data;
        try {
            writeRecords(gameData);
            return true;
        } catch (RecordStoreException e) {
            MessageBox.appendLog("Can't save game's data!");
            return false;
        }
    }

    /**
     * Records and saves current game's data received
     * from parent function.
     */
    private static void writeRecords(byte[] gameData) throws RecordStoreException {
        // The store is opened with create set to true, so the first save creates "sg.db".
        store = RecordStore.openRecordStore("sg.db", true);
        try {
            // Record IDs in a new store start at 1, so adding four blank records makes IDs 1 to 4
            // exist. getSlotIndex returns exactly these IDs, so setRecord only finds its slot after
            // this step.
            if (store.getNumRecords() == 0) {
                // Record store is empty, create one blank
                // record for each of the four save slots
                byte[] tmp = new byte[0];
                store.addRecord(tmp, 0, tmp.length);
                store.addRecord(tmp, 0, tmp.length);
                store.addRecord(tmp, 0, tmp.length);
                store.addRecord(tmp, 0, tmp.length);
            }
            // getSlotIndex returns -1 for a gameType or screenMode it does not list. setRecord then
            // throws, and saveGame reports that as a save failure.
            store.setRecord(getSlotIndex(), gameData, 0, gameData.length);
        } finally {
            // closed whether or not the record was written
            closeStore();
        }
    }

    /**
     * Reads saved game data from external storage.
     */
    private static byte[] loadGame() {
        byte[] gameData = null;
        try {
            // The store field is shared by all the static save methods. It is opened lazily and
            // set back to null by closeStore, so each call opens and closes the store once.
            if (store == null) {
                store = RecordStore.openRecordStore("sg.db", true);
            }
            if (store.getNumRecords() != 0) {
                // A record may still be an empty blank slot, so the caller can get a zero-length
                // array as well as null.
                gameData = store.getRecord(getSlotIndex());
            }
            closeStore();
            return gameData;
        } catch (RecordStoreException e) {
            MessageBox.appendLog("Load saved data error!");
            return null;
        }
    }

    public static boolean hasSavedGame() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("sg.db", true);
            }
            if (store.getNumRecords() != 0) {
                // A blank slot holds zero bytes, so only a non-empty record counts as a saved
                // game.
                byte[] tmp = store.getRecord(getSlotIndex());
                if (tmp != null && tmp.length > 0) {
                    closeStore();
                    return true;
                } else {
                    closeStore();
                    return false;
                }
            } else {
                closeStore();
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * This maps the game type and screen mode to one of the four record IDs. For example, gameType
     * 2 with screenMode 2 gives ID 4, and any combination not listed gives -1.
     */
    private static int getSlotIndex() {
        int slot = -1;
        switch (GameController.gameType) {
            case 1:
                switch (GameController.screenMode) {
                    case 0:
                        slot = 1;
                        break;
                    case 2:
                        slot = 2;
                        break;
                }
                break;
            case 2:
                switch (GameController.screenMode) {
                    case 0:
                        slot = 3;
                        break;
                    case 2:
                        slot = 4;
                        break;
                }
                break;
        }
        return slot;
    }

    /**
     * closes the record store
     */
    private static void closeStore() throws RecordStoreException {
        // The field is cleared after closing so the next load or check opens the store again
        // instead of using a closed handle.
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    // ^-- SAVED GAMES ---^


    // v---- CONVERSION + A.I LOGIC ----v

    /**
     * 1- Creates a copy of the board
     * 2- Starts searching for best move and store
     * the result in bestPath variable
     * 3- Encode the best move into byte array
     * 4- Recycle vectors to allow the GC cleaning up
     * 5- Return encoded byte array
     */
    private byte[] encodeBestPath() {
        // create a copy of the current board
        board = game.game;
        // The search moves pieces on this copy, so the real board is never changed while moves are
        // scored.
        byte[][] matrix = Board.copyBoard(board.board);
        // search the best move, stored in bestPath
        searchBestMove(1, matrix);

        byte[] data = GameController.encodeMoves(bestPath);
        // At this point only the chosen path is still allocated. searchBestMove keeps it at depth
        // 1 and recycles all the other paths.
        Cell.recycleAll(bestPath);
        // +1 for the AI move byte.
        byte[] raw = new byte[1 + data.length];
        // Byte 13 is the leading byte of an AI move, with the encoded cells after it. For a
        // two-cell path that encodes to n bytes, the message is n + 1 bytes long.
        raw[0] = 13;
        System.arraycopy(data, 0, raw, 1, data.length);
        return raw;
    }

    /**
     * 1- Creates a copy of the board
     * 2- Starts searching for best move and store
     * the result in bestPath variable
     * 3- Encode the best move into byte array
     * 4- Recycle vectors to allow the GC cleaning up
     * 5- Return encoded byte array
     */
    private byte[] encodeBestPathAlt() {
        byte[] raw = null;
        // Any exception during the search or encoding is swallowed, so this method returns null.
        // sendMove then hands null to onBoardReceived.
        try {
            // create a copy of the current board
            board = game.game;
            byte[][] matrix = Board.copyBoard(board.board);
            // search the best move, stored in bestPath
            searchBestCapture(1, matrix);

            byte[] data = GameController.encodeMoves(bestPath);
            Cell.recycleAll(bestPath);
            // +1 for the AI move byte.
            raw = new byte[1 + data.length];
            raw[0] = 13;
            System.arraycopy(data, 0, raw, 1, data.length);
        } catch (Exception e) {
        }
        return raw;
    }


    /**
     * Searches two levels of moves to find the
     * best possible move to play
     */
    private int searchBestMove(int depth, byte[][] original) {
        int[] scores;
        byte[][] currentBoard;
        int score = 0;
        Vector paths = null;
        byte bp;
        boolean captureFound = false;

        // Only two levels are searched.
        if (depth > 2) {
            return 0;
        }

        // Create a copy of the board to start making
        // possible moves on in order to search for
        // the best path from it.
        currentBoard = Board.copyBoard(original);

        // Save the turn so it can be restored after
        // the search
        bp = GameController.turn;
        // Turn 2 is forced while the computer's moves are generated. The caller's turn is restored
        // before returning, except on the early return for phase 7 or 8, which leaves turn set to
        // 2.
        GameController.turn = 2;

        paths = findAllCaptures(currentBoard);
        /**
         * Will be storing scores for every
         * found possible path
         */
        scores = new int[paths.size()];

        // For every found chain of moves
        for (int i = 0; i < paths.size(); i++) {
            // Phases 7 and 8 stop the search at once and skip the restore steps, so bestPath keeps
            // whatever value it had before.
            if (GameController.getPhase() == 8 ||
                    GameController.getPhase() == 7) {
                return 0;
            }
            score = scoreJump(currentBoard, paths, i);
            // A move kind of 1 from getOutcome counts as decisive. The 400 bonus is far larger
            // than any weight difference, so this path wins and the remaining paths are not
            // scored.
            if (board.getOutcome(currentBoard, 0, 0) == 1) {
                captureFound = true;
                // move kind 1 gets a big bonus and
                // ends the search
                score += 400;
                board.finishTurn();
            } else {
                board.finishTurn();
            }

            scores[i] = score;

            if (!captureFound) {
                // score of the next level, searched
                // from the board after this move
                int tscore = searchBestMove(depth + 1, currentBoard);

                // add half of the next level's score
                scores[i] += tscore >> 1;
                // The board is copied again from the original so the next path starts from the
                // same position.
                currentBoard = Board.copyBoard(original);
            } else {
                // don't keep searching for the best path,
                // break the loop immediately.
                break;
            }
        }
        // restore the saved turn
        GameController.turn = bp;

        // find highest scoring path from all possible
        // paths and save the index to make it the best
        // path after evaluation is complete.
        int bs = 0;
        // If findAllCaptures returns nothing, scores is empty. Then paths.elementAt(0) below
        // throws, so this method needs at least one path.
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] > scores[bs]) {
                bs = i;
            }
        }

        /**
         * Collect the indices of all paths that share
         * the highest score and pick one of them.
         */
        int bestScores[] = new int[scores.length];
        // bestScoreListLength holds the last filled index, not a count. A value above 0 means at
        // least two paths are tied for the best score.
        int bestScoreListLength = -1;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] == scores[bs]) {
                bestScoreListLength++;
                bestScores[bestScoreListLength] = i;
            }
        }

        if (bestScoreListLength > 0) {
            bs = bestScores[Codec.randomIndex(4, bestScoreListLength)];
        }

        // Update the bestPath value with move array
        // of the move found the best result.
        bestPath = (Vector) paths.elementAt(bs);

        // Releases all allocated memory for moves
        // that were considered but rejected.
        for (int i = 0; i < paths.size(); i++) {
            // At depth 1 the chosen path is kept because it becomes bestPath. At depth 2 every
            // path is recycled, and that includes the one that was just assigned to bestPath.
            if (!(depth == 1 && i == bs)) {
                Vector members = (Vector) paths.elementAt(i);
                Cell.recycleAll(members);
            }
        }

        return scores[bs];
    }


    /**
     * Searches two levels of moves to find the
     * best possible move to play, taking the
     * opponent's best reply into account.
     */
    private int searchBestCapture(int depth, byte[][] original) {
        int[] scores;
        byte[][] currentBoard;
        int score = 0;
        Vector paths = null;
        byte bp;
        int tmpScore;
        boolean capFound = false;
        boolean bpMustJump;
        int hintSize = 0;

        // Only two levels are searched.
        if (depth > 2) {
            return 0;
        }

        // Create a copy of the board to start making
        // possible moves on in order to search for
        // the best path from it.
        currentBoard = Board.copyBoard(original);

        // Save these values so they can be restored
        // after the search
        bp = GameController.turn;
        // mustJump can be changed as a side effect of move generation, so it is saved and restored
        // together with the turn.
        bpMustJump = Board.mustJump;
        GameController.turn = 2;

        paths = findCaptures(currentBoard, (byte) 1);
        // Returning 8 when no moves exist skips the restore of turn and mustJump. At depth 1,
        // bestPath also keeps its previous value.
        if (paths.size() == 0) {
            return 8;
        } else if (depth == 1 && paths.size() == 1 && Board.mustJump) {
            // Best index is first element.
            bestPath = (Vector) paths.firstElement();
            return 0;
        }

        /**
         * Will be storing scores for every
         * found possible path
         */
        scores = new int[paths.size()];

        // highestScore starts at -10000, below any reachable score, so the first path always
        // replaces it.
        int highestScore = -10000;
        for (int i = 0; i < paths.size(); i++) {
            if (GameController.getPhase() == 8 ||
                    GameController.getPhase() == 7) {
                return 0;
            }
            score = scoreChain(currentBoard, paths, i);
            if (!isKing) {
                // For a plain piece, the row it ends on is added to the score, which rewards
                // advancing. A piece that ends on row 5 gets +5.
                score += ((Cell)
                        ((Vector) paths.elementAt(i)).lastElement()).row;
            }
            // score the pieces on the marked squares
            // and clear those squares
            if (board.jumpedSquares != null &&
                    board.jumpedSquares.size() > 0) {
                hintSize = 0;
                for (int j = 0; j < board.jumpedSquares.size(); j++) {
                    hintSize++;
                    Cell hintSquare = (Cell) board.jumpedSquares.elementAt(j);
                    byte temp;
                    // Each marked square is scored by what is on it: piece value 5 earns 20 and
                    // piece value 6 earns 45. The square is then set to 4, the empty value tested
                    // elsewhere, so it is not counted again.
                    if ((temp = Board.getPiece(currentBoard, hintSquare.col, hintSquare.row)) == 5) {
                        score += 20;
                    } else if (temp == 6) {
                        score += 45;
                    }

                    Board.setPiece(currentBoard, hintSquare.col, hintSquare.row, 4);
                }
            }

            // move kind 1 gets a big bonus and
            // ends the search
            if (board.getOutcome(currentBoard, hintSize, 0) == 1) {
                score += 400;
                capFound = true;
            }

            board.finishTurn();
            if (!capFound) {
                // subtract the opponent's best reply score
                tmpScore = evaluateRoot(hintSize, depth, currentBoard);
                scores[i] = score - tmpScore;
                if ((score - tmpScore) > highestScore) {
                    highestScore = (score - tmpScore);
                }

                // Create new copy of board from
                // original position for the next
                // scored chain.
                currentBoard = Board.copyBoard(original);
                // evaluateRoot switches the turn to 1, so turn 2 is set again before the next path
                // is scored.
                GameController.turn = 2;
            } else {
                scores[i] = score;
                if (score > highestScore) {
                    highestScore = score;
                }
                break;
            }
        }
        // restore the saved values
        GameController.turn = bp;
        Board.mustJump = bpMustJump;

        // find highest scoring path from all possible
        // paths and save the index to make it the best
        // path after evaluation is complete.
        int bs = 0;
        // Only the first index that reaches highestScore is taken here. The tie collection below
        // may replace it with a random one of the tied indices.
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] == highestScore) {
                bs = i;
                break;
            }
        }
        /**
         * Collect the indices of all paths that share
         * the highest score and pick one of them.
         */
        int bestScores[] = new int[scores.length];
        int bestScoreListLength = -1;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] == highestScore) {
                bestScoreListLength++;
                bestScores[bestScoreListLength] = i;
            }
        }

        if (bestScoreListLength > 0) {
            // Codec.randomIndex is given 4 and the last tied index. Its result must stay within
            // 0..bestScoreListLength.
            bs = bestScores[Codec.randomIndex(4, bestScoreListLength)];
        }

        // Update the bestPath value with move array
        // of the move found the best result.
        bestPath = (Vector) paths.elementAt(bs);

        return scores[bs];
    }


    /**
     * Collects the single steps and jump chains of
     * all pieces of kind 1 on the board.
     */
    private Vector findAllCaptures(byte[][] moveTable) {
        Vector computerJumps = new Vector();

        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {

                board.selectedPiece = Board.getPiece(moveTable, j, i);

                if (board.selectedPiece == 1) {
                    // Off-board coordinates are passed here when i or j is 0 or 7, so getPiece
                    // must return something other than 4 for squares off the board.
                    if (Board.getPiece(moveTable, j, i - 1) == 4) {
                        computerJumps.addElement(new Vector());
                        int ci = computerJumps.size() - 1;
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i - 1));
                    }
                    if (Board.getPiece(moveTable, j, i + 1) == 4) {
                        computerJumps.addElement(new Vector());
                        int ci = computerJumps.size() - 1;
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i + 1));
                    }
                    if (Board.getPiece(moveTable, j - 1, i) == 4) {
                        computerJumps.addElement(new Vector());
                        int ci = computerJumps.size() - 1;
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j - 1, i));
                    }
                    if (Board.getPiece(moveTable, j + 1, i) == 4) {
                        computerJumps.addElement(new Vector());
                        int ci = computerJumps.size() - 1;
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j + 1, i));
                    }
                    computerJumps.addElement(new Vector());
                    int ci = computerJumps.size() - 1;
                    ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));

                    // exploreJumps extends this path in place and may append branch paths after
                    // it. Any path still holding only its start cell found no jump and is removed
                    // below.
                    exploreJumps(moveTable, computerJumps, computerJumps.size() - 1, 0,
                            j, i, -1);
                    // drop paths that found no jump
                    for (int k = ci; k < computerJumps.size(); ) {
                        if (((Vector) computerJumps.elementAt(k)).size() == 1) {
                            Vector tItem = (Vector) computerJumps.elementAt(k);
                            Cell.recycleAll(tItem);
                            computerJumps.removeElementAt(k);
                        } else {
                            k++;
                        }
                    }
                }
            }
        }
        return computerJumps;
    }

    /**
     * This replays path number item on moveTable one step at a time, so moveTable is changed. It
     * adds 10 for each step after which a king promotion is pending. The path must have at least
     * two cells.
     */
    private int scoreChain(byte[][] moveTable, Vector computerJumps,
                           int item) {
        int tmpScore;
        int score = 0;
        int step = 0;
        byte p;
        Cell.recycleAll(board.legalMoves);
        Cell fm = (Cell) ((Vector) computerJumps.elementAt(item)).firstElement();
        board.legalMoves.addElement(Cell.of(fm.col, fm.row));
        do {
            Cell lm = (Cell) board.legalMoves.elementAt(step);
            board.selectedPiece = Board.getPiece(moveTable, lm.col, lm.row);
            // Piece values 2 and 3 are treated as kings. isKing ends up describing the piece at
            // its last position in the chain.
            if (board.selectedPiece == 3 || board.selectedPiece == 2) {
                isKing = true;
            } else {
                isKing = false;
            }
            // The piece is lifted from its square and dropped on the next cell before crown and
            // markJumped run, because those calls look at the piece already in place.
            p = moveTable[lm.row][lm.col];
            Board.setPiece(moveTable, lm.col, lm.row, 4);
            Cell chainMove = (Cell)
                    ((Vector) computerJumps.elementAt(item)).elementAt(step + 1);
            moveTable[chainMove.row][chainMove.col] = p;
            tmpScore = 0;
            board.crown(moveTable, chainMove.col, chainMove.row);
            if (CheckersGame.kingPending) {
                tmpScore = 10;
            }

            score += tmpScore;

            board.markJumped(moveTable, chainMove.col, chainMove.row);
            step++;
            Cell nChainMove = (Cell)
                    ((Vector) computerJumps.elementAt(item)).elementAt(step);
            board.legalMoves.addElement(Cell.of(nChainMove.col, nChainMove.row));
        } while (board.legalMoves.size() < ((Vector) computerJumps.elementAt(item)).size());
        return score;
    }

    /**
     * This replays the path on moveTable and returns the weight difference between its end square
     * and start square. The weights matrix is only loaded for gameType 2 with screenMode 0. Any
     * other mode leaves it null, and this method throws.
     */
    private int scoreJump(byte[][] moveTable, Vector computerJumps, int item) {
        Cell firstSquare, lastSquare;
        byte p;
        int s;
        Cell.recycleAll(board.legalMoves);
        Cell fm = (Cell) ((Vector) computerJumps.elementAt(item)).firstElement();
        board.legalMoves.addElement(Cell.of(fm.col, fm.row));
        firstSquare = (Cell) board.legalMoves.firstElement();
        do {
            Cell lm = (Cell) board.legalMoves.elementAt(board.legalMoves.size() - 1);
            p = moveTable[lm.row][lm.col];
            Board.setPiece(moveTable, lm.col, lm.row, 4);
            Cell chainMove = (Cell)
                    ((Vector) computerJumps.elementAt(item)).elementAt(board.legalMoves.size());
            moveTable[chainMove.row][chainMove.col] = p;
            Cell nChainMove = (Cell)
                    ((Vector) computerJumps.elementAt(item)).elementAt(board.legalMoves.size());
            board.legalMoves.addElement(Cell.of(nChainMove.col, nChainMove.row));
        } while (board.legalMoves.size() < ((Vector) computerJumps.elementAt(item)).size());
        lastSquare = (Cell) board.legalMoves.lastElement();

        // weight of the target square minus weight of the start square
        s = weights[lastSquare.row][lastSquare.col] -
                weights[firstSquare.row][firstSquare.col];
        return s;
    }

    private Vector findCaptures(byte[][] moveTable, byte playerIndex) {
        Vector computerJumps = new Vector();
        int ci;

        // only every second square of a row is used,
        // starting column alternates between rows
        byte offset = 1;

        ((CheckersGame) board).updateMustJump(moveTable, null);

        for (byte i = 0; i < 8; i++) {
            // Only every second column is checked in each row, starting at column 1 in row 0,
            // column 0 in row 1, and so on. This matches the squares that can hold pieces.
            for (byte j = offset; j < 8; j += 2) {
                board.selectedPiece = Board.getPiece(moveTable, j, i);
                if (playerIndex == Board.toPlayerSide(board.selectedPiece)) {
                    byte[][] tmpBoard = Board.copyBoard(moveTable);
                    // The moving piece is removed from the scratch board so its own start square
                    // counts as empty while paths are searched.
                    Board.setPiece(tmpBoard, j, i, 4);

                    if (board.selectedPiece == 3 || board.selectedPiece == 2) {
                        isKing = true;
                    } else {
                        isKing = false;
                    }

                    // when jumping is mandatory, only jump
                    // chains are collected
                    if (Board.mustJump) {
                        computerJumps.addElement(new Vector());
                        ci = computerJumps.size() - 1;
                        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(j, i));

                        exploreKingJumps(tmpBoard, computerJumps, computerJumps.size() - 1, 0,
                                j, i, -1);

                        for (int k = ci; k < computerJumps.size(); ) {
                            if (((Vector) computerJumps.elementAt(k)).size() == 1) {
                                Vector tItem = (Vector) computerJumps.elementAt(k);
                                Cell.recycleAll(tItem);
                                computerJumps.removeElementAt(k);
                            } else {
                                k++;
                            }
                        }

                        // keep only the longest chains of a king
                        if (isKing && computerJumps.size() > 1 &&
                                ci < computerJumps.size() - 1) {
                            pruneShorter(computerJumps, ci);
                        }
                    } else {
                        board.legalMoves.addElement(Cell.of(j, i));
                        // The turn decides the direction: turn 2 looks at rows going up in index
                        // first, and turn 1 looks down first. Kings search all four diagonals
                        // either way.
                        if (GameController.turn == 2) {
                            exploreKingMoves(tmpBoard, computerJumps, j, i);
                        } else {
                            exploreKingMovesDown(tmpBoard, computerJumps, j, i);
                        }
                        Cell.recycleAll(board.legalMoves);
                    }
                }
            }
            offset = (byte) ((offset + 1) % 2);
        }
        return computerJumps;
    }

    /**
     * This removes every chain from index onward that is shorter than the longest of them, so all
     * chains of maximal length remain. Chains of lengths 3, 5 and 5 keep the two of length 5.
     */
    private static void pruneShorter(Vector computerJumps,
                                     int index) {
        int maxSize = ((Vector) computerJumps.elementAt(index)).size(),
                cndSize;
        for (int i = index + 1; i < computerJumps.size(); i++) {
            if ((cndSize = ((Vector) computerJumps.elementAt(i)).size()) > maxSize) {
                maxSize = cndSize;
            }
        }

        for (int i = index; i < computerJumps.size(); ) {
            if (((Vector) computerJumps.elementAt(i)).size() < maxSize) {
                Vector tItem = (Vector) computerJumps.elementAt(i);
                Cell.recycleAll(tItem);
                computerJumps.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    private void exploreJumps(byte[][] moveTable, Vector computerJumps,
                              int item, int length, int x, int y,
                              int fromDirection) {
        boolean multiJumpFound = false;
        // fromDirection is the direction of the jump that led to this square. The reverse jump is
        // skipped so a chain does not jump straight back. A value of -1 allows all four
        // directions.
        if (fromDirection != 0) {
            // length < 10 limits each chain to ten jumps, which also bounds the recursion depth.
            if (y > 1 && length < 10 &&
                    Board.getPiece(moveTable, x, y - 2) == 4 &&
                    Board.getPiece(moveTable, x, y - 1) != 4) {
                // Search for jumps from this location
                multiJumpFound = addJumpBranch(moveTable,
                        computerJumps, multiJumpFound, item, length + 1,
                        x, y - 2, 2);
            }
        }

        if (fromDirection != 2) {
            if (y < 6 && length < 10 &&
                    Board.getPiece(moveTable, x, y + 2) == 4 &&
                    Board.getPiece(moveTable, x, y + 1) != 4) {
                multiJumpFound = addJumpBranch(moveTable,
                        computerJumps, multiJumpFound, item, length + 1,
                        x, y + 2, 0);
            }
        }

        if (fromDirection != 1) {
            if (x < 6 && length < 10 &&
                    Board.getPiece(moveTable, x + 2, y) == 4 &&
                    Board.getPiece(moveTable, x + 1, y) != 4) {
                multiJumpFound = addJumpBranch(moveTable,
                        computerJumps, multiJumpFound, item, length + 1,
                        x + 2, y, 3);
            }
        }

        if (fromDirection != 3) {
            if (x > 1 && length < 10 &&
                    Board.getPiece(moveTable, x - 2, y) == 4 &&
                    Board.getPiece(moveTable, x - 1, y) != 4) {
                // The result of this last branch is not needed, because no later branch reads the
                // flag.
                addJumpBranch(moveTable,
                        computerJumps, multiJumpFound, item, length + 1,
                        x - 2, y, 1);
            }
        }
    }

    /**
     * Follows diagonal jumps from the given square in
     * all four directions, except back the way it came.
     * Kings may jump from any distance along a diagonal.
     */
    private void exploreKingJumps(byte[][] tmpBoard, Vector computerJumps,
                                  int item, int length, int x, int y,
                                  int fromDirection) {

        boolean jumpFound = false;
        int i, j;
        int firstJX = -1, firstJY = -1;

        int maxX, maxY;
        if (isKing) {
            maxX = maxY = 7;
        } else {
            maxX = x + 2;
            maxY = y + 2;
        }
        // A plain piece checks only the square two steps away. A king scans up to the board edge,
        // so it can land at any distance past the first square it jumps.
        for (i = x + 2, j = y + 2;
             fromDirection != 5 && x < 6 && y < 6 &&
                     i <= maxX && j <= maxY; i++, j++) {
            if (Board.getPiece(tmpBoard, i, j) == 4 &&
                    board.isCapture(tmpBoard, Cell.of(x, y), i, j)) {
                // firstJX and firstJY record the square next to the start on this diagonal, which
                // is treated as the captured square. It is set to 5 during the recursion and then
                // given the opponent piece again.
                if (firstJX == -1) {
                    firstJX = i - 1;
                    firstJY = j - 1;
                }
                applyJump(tmpBoard, firstJX, firstJY, i, j);

                jumpFound = addChainStep(tmpBoard, computerJumps,
                        jumpFound, item, length + 1, i, j, 7);
                // Undo of the capture mark: turn 1 puts back piece 1 and any other turn puts back
                // 0, so the scratch board is the same for the next landing square.
                Board.setPiece(tmpBoard, firstJX, firstJY,
                        GameController.turn == 1 ? 1 : 0);
            }
        }

        if (isKing) {
            maxX = 0;
            maxY = 7;
        } else {
            maxX = x - 2;
            maxY = y + 2;
        }

        firstJX = -1;
        firstJY = -1;
        for (i = x - 2, j = y + 2; fromDirection != 6 &&
                x > 1 && y < 6 && i >= maxX && j <= maxY; i--, j++) {
            if (Board.getPiece(tmpBoard, i, j) == 4 &&
                    board.isCapture(tmpBoard, Cell.of(x, y), i, j)) {
                if (firstJX == -1) {
                    firstJX = i + 1;
                    firstJY = j - 1;
                }
                applyJump(tmpBoard, firstJX, firstJY, i, j);

                jumpFound = addChainStep(tmpBoard, computerJumps,
                        jumpFound, item, length + 1, i, j, 4);
                Board.setPiece(tmpBoard, firstJX, firstJY,
                        GameController.turn == 1 ? 1 : 0);
            }
        }

        if (isKing) {
            maxX = 0;
            maxY = 0;
        } else {
            maxX = x - 2;
            maxY = y - 2;
        }

        firstJX = -1;
        firstJY = -1;
        for (i = x - 2, j = y - 2;
             fromDirection != 7 &&
                     x > 1 && y > 1 && i >= maxX && j >= maxY; i--, j--) {
            if (Board.getPiece(tmpBoard, i, j) == 4 &&
                    board.isCapture(tmpBoard, Cell.of(x, y), i, j)) {
                if (firstJX == -1) {
                    firstJX = i + 1;
                    firstJY = j + 1;
                }
                applyJump(tmpBoard, firstJX, firstJY, i, j);

                jumpFound = addChainStep(tmpBoard, computerJumps,
                        jumpFound, item, length + 1, i, j, 5);
                Board.setPiece(tmpBoard, firstJX, firstJY,
                        GameController.turn == 1 ? 1 : 0);
            }
        }

        if (isKing) {
            maxX = 7;
            maxY = 0;
        } else {
            maxX = x + 2;
            maxY = y - 2;
        }

        firstJX = -1;
        firstJY = -1;
        for (i = x + 2, j = y - 2;
             fromDirection != 4 &&
                     x < 6 && y > 1 && i <= maxX && j >= maxY; i++, j--) {
            if (Board.getPiece(tmpBoard, i, j) == 4 &&
                    board.isCapture(tmpBoard, Cell.of(x, y), i, j)) {
                if (firstJX == -1) {
                    firstJX = i - 1;
                    firstJY = j + 1;
                }
                applyJump(tmpBoard, firstJX, firstJY, i, j);
                jumpFound = addChainStep(tmpBoard, computerJumps,
                        jumpFound, item, length + 1, i, j, 6);
                Board.setPiece(tmpBoard, firstJX, firstJY,
                        GameController.turn == 1 ? 1 : 0);
            }
        }
    }


    private void exploreKingMoves(byte[][] tmpBoard, Vector computerJumps,
                                  int x, int y) {
        lastDirection = -1;
        int maxX, maxY;
        if (isKing) {
            maxX = 0;
            maxY = 7;
        } else {
            maxX = x - 1;
            maxY = y + 1;
        }

        for (int i = x - 1, j = y + 1; x > 0 && y < 7 && i >= maxX &&
                j <= maxY &&
                board.isValidTarget(tmpBoard, i, j); i--, j++) {
            addPath(computerJumps, x, y, i, j, 6);
        }

        if (isKing) {
            maxX = 7;
            maxY = 7;
        } else {
            maxX = x + 1;
            maxY = y + 1;
        }

        for (int i = x + 1, j = y + 1; x < 7 && y < 7 &&
                i <= maxX && j <= maxY &&
                board.isValidTarget(tmpBoard, i, j); i++, j++) {
            addPath(computerJumps, x, y, i, j, 5);
        }


        if (isKing) {
            if (x > 0 && y > 0) {
                for (int i = x - 1, j = y - 1; i >= 0 && j >= 0 &&
                        board.isValidTarget(tmpBoard, i, j); i--, j--) {
                    addPath(computerJumps, x, y, i, j, 7);
                }
            }

            if (x < 7 && y > 0) {
                for (int i = x + 1, j = y - 1; i <= 7 && j >= 0 &&
                        board.isValidTarget(tmpBoard, i, j); i++, j--) {
                    addPath(computerJumps, x, y, i, j, 4);
                }
            }
        }
    }

    private void exploreKingMovesDown(byte[][] tmpBoard, Vector computerJumps,
                                      int x, int y) {
        lastDirection = -1;
        int maxX, maxY;
        if (isKing) {
            maxX = 0;
            maxY = 0;
        } else {
            maxX = x - 1;
            maxY = y - 1;
        }

        for (int i = x - 1, j = y - 1; x > 0 && y > 0 && i >= maxX &&
                j >= maxY &&
                board.isValidTarget(tmpBoard, i, j); i--, j--) {
            addPath(computerJumps, x, y, i, j, 7);
        }

        if (isKing) {
            maxX = 7;
            maxY = 0;
        } else {
            maxX = x + 1;
            maxY = y - 1;
        }

        for (int i = x + 1, j = y - 1; x < 7 && y > 0 && i <= maxX
                && j >= maxY
                && board.isValidTarget(tmpBoard, i, j); i++, j--) {
            addPath(computerJumps, x, y, i, j, 4);
        }


        if (isKing) {
            if (x > 0 && y < 7) {
                for (int i = x - 1, j = y + 1; i >= 0 && j <= 7 &&
                        board.isValidTarget(tmpBoard, i, j); i--, j++) {
                    addPath(computerJumps, x, y, i, j, 6);
                }
            }

            if (x < 7 && y < 7) {
                for (int i = x + 1, j = y + 1; i <= 7 && j <= 7 &&
                        board.isValidTarget(tmpBoard, i, j); i++, j++) {
                    addPath(computerJumps, x, y, i, j, 5);
                }
            }
        }
    }

    /**
     * The first jump found from a square extends the current path. Each later jump copies the
     * first length cells into a new path and branches from there. A path of 3 cells that branches
     * gives a new path of 3 shared cells plus the new landing.
     */
    private boolean addChainStep(byte[][] tmpBoard, Vector computerJumps,
                                 boolean jumpFound, int item, int length,
                                 int i, int j, int fromDirection) {
        if (!jumpFound) {
            jumpFound = true;
            ((Vector) computerJumps.elementAt(item)).addElement(Cell.of(i, j));
            exploreKingJumps(tmpBoard, computerJumps,
                    item, length, i, j, fromDirection);
        } else {
            computerJumps.addElement(new Vector());
            int ci = computerJumps.size() - 1;

            for (int k = 0; k < length; k++) {
                ((Vector) computerJumps.elementAt(ci)).addElement(((Vector) computerJumps.elementAt(item)).elementAt(k));
            }
            ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(i, j));
            exploreKingJumps(tmpBoard, computerJumps,
                    ci, length, i, j, fromDirection);
        }
        return jumpFound;
    }

    private void applyJump(byte[][] tmpBoard, int x, int y, int i, int j) {
        Board.setPiece(tmpBoard, x, y, 5);
        // The jumped square is marked 5 before the piece is placed on its landing square.
        Board.setPiece(tmpBoard, i, j, board.selectedPiece);
        // runs the code of promoting to a king
        board.crown(tmpBoard, i, j);
        if (CheckersGame.kingPending) {
            isKing = true;
            // retrieves possible king that is moved to the
            // board state by method upside.
            board.selectedPiece = Board.getPiece(tmpBoard, i, j);
        }
        // The landing square is emptied again because the piece's position is tracked by the path,
        // not by the board.
        Board.setPiece(tmpBoard, i, j, 4);
    }

    /**
     * Helper function to set multiple jump sequence
     * A.I states.
     */
    private boolean addJumpBranch(byte[][] moveTable, Vector
            computerJumps, boolean multiJumpFound, int item,
                                  int length, int x, int y, int fromDirection) {

        if (!multiJumpFound) {
            multiJumpFound = true;

            // When length > 1 the current path already has more than its start cell, so a copy is
            // made instead of extending it in place.
            if (length > 1) {
                computerJumps.addElement(new Vector());
                int ci = computerJumps.size() - 1;
                for (int k = 0; k < length; k++) {
                    ((Vector) computerJumps.elementAt(ci)).addElement(((Vector) computerJumps.elementAt(item)).elementAt(k));
                }
                ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(x, y));

                // Setting new parameters and start
                // next chain lookup from recursive call
                exploreJumps(moveTable, computerJumps, ci,
                        length, x, y, fromDirection);
            } else {
                ((Vector) computerJumps.elementAt(item)).addElement(Cell.of(x, y));
                exploreJumps(moveTable, computerJumps, item,
                        length, x, y, fromDirection);
            }
        } else {
            computerJumps.addElement(new Vector());
            int ci = computerJumps.size() - 1;
            for (int k = 0; k < length; k++) {
                ((Vector) computerJumps.elementAt(ci)).addElement(((Vector) computerJumps.elementAt(item)).elementAt(k));
            }
            ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(x, y));

            // Setting new parameters and start
            // next chain lookup from recursive call
            exploreJumps(moveTable, computerJumps, ci,
                    length, x, y, fromDirection);
        }
        return multiJumpFound;
    }

    private void addPath(Vector computerJumps, int fromX, int fromY,
                         int toX, int toY, int direction) {
        computerJumps.addElement(new Vector());
        int ci = computerJumps.size() - 1;

        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(fromX, fromY));
        // continuing along the same direction extends the previous path
        if (direction == lastDirection && ci > 0) {
            for (int k = 1; k < ((Vector) computerJumps.elementAt(ci - 1)).size(); k++) {
                ((Vector) computerJumps.elementAt(ci)).addElement(((Vector) computerJumps.elementAt(ci - 1)).elementAt(k));
            }
        }
        ((Vector) computerJumps.elementAt(ci)).addElement(Cell.of(toX, toY));
        lastDirection = direction;
    }


    private int evaluateRoot(int hintSize, int depth, byte[][] currentBoard) {
        byte[][] tmpBoard;
        int score = 0, topScore = -10000,
                tmpScore = 0, hs = 0;
        Vector paths = null;

        // Create a copy of the board to evaluate
        // the opponent's replies on it.
        GameController.turn = 1;
        tmpBoard = Board.copyBoard(currentBoard);
        paths = findCaptures(tmpBoard, (byte) 0);

        if (paths.size() == 0) {
            return 8;
        }

        for (int i = 0; i < paths.size(); i++) {
            tmpScore = 0;
            score = scoreChain(tmpBoard, paths, i);
            if (!isKing) {
                // Opponent pieces advance toward row 0, so the bonus is mirrored: ending on row 2
                // adds 5.
                score += 7 - ((Cell)
                        ((Vector) paths.elementAt(i)).lastElement()).row;
            }
            // score the pieces on the marked squares
            // and clear those squares
            if (board.jumpedSquares != null &&
                    board.jumpedSquares.size() > 0) {
                hs = 0;
                for (int j = 0; j < board.jumpedSquares.size(); j++) {
                    hs++;
                    Cell hint = (Cell) board.jumpedSquares.elementAt(j);
                    byte temp;
                    if ((temp = Board.getPiece(tmpBoard, hint.col, hint.row)) == 5) {
                        score += 20;
                    } else if (temp == 6) {
                        score += 45;
                    }

                    Board.setPiece(tmpBoard, hint.col, hint.row, 4);
                }
            }

            switch (board.getOutcome(tmpBoard, hintSize, hs)) {
                case 1:
                    score += 400;
                    break;
                // For move kind 3, the computer's reply is searched one level deeper and
                // subtracted. tmpScore is reset for each path, so only this path's reply counts.
                case 3:
                    board.finishTurn();
                    tmpScore = searchBestCapture(depth + 1, tmpBoard);
                    break;
            }
            board.finishTurn();
            tmpBoard = Board.copyBoard(currentBoard);
            if (score - tmpScore > topScore) {
                topScore = score - tmpScore;
            }
        }

        // The loop starts at 1, so the first path's cells are not recycled. removeAllElements then
        // drops the list.
        for (int i = 1; i < paths.size(); i++) {
            Vector cp = (Vector) paths.elementAt(i);
            Cell.recycleAll(cp);
        }
        paths.removeAllElements();
        return topScore;
    }

    public final int getStatus() {
        return 2;
    }

// ^-- CONVERSION + A.I LOGIC ---^
}
