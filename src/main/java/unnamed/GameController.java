package unnamed;

import gameMIDlet.GameMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

final public class GameController implements Runnable {
    // Configuration and shared state
    public static boolean btAvailable = true;
    public static int screenMode = 0;
    public static int gameType;

    // Game phase tracking
    private static int phase;
    private static int subPhase;
    public static byte turn;
    public static byte myColor = -1;
    private static Display display = null;
    public static BoardCanvas canvas = null;
    private Thread loopThread;
    public static int gameStatus;
    public static int connectTarget;
    public static boolean running;
    public static boolean flipEnabled;
    public Channel connection = null;
    public MainMenu gameMenu = null;
    private MessageViewForm messageForm;
    private SettingsForm settingsForm = null;
    public LoginForm loginForm;
    public GameMIDlet midlet;
    private static GameController instance;
    private SmsOrderForm smsForm = null;
    private static int moveIndex = 0;
    public Board game = null;

    public GameController(GameMIDlet midlet) {
        this.midlet = midlet;
        instance = this;

        // Cache bluetooth availability for menu decisions.
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (Exception ex) {
            btAvailable = false;
        }
        display = Display.getDisplay(midlet);

        // Prepare toolkit objects and user preferences.
        MediaManager.setDisplay(display);
        flipEnabled = SettingsStore.isFlipOn();
        Localizer.load(this, SettingsStore.getLanguage());

        new AppLoader(this);

    }

    public static GameController getInstance() {

        return instance;
    }

    public static Display getDisplay() {

        return display;
    }

    /**
     * Frame loop: each pass ticks the toast and turn state and then the canvas, then waits out the
     * rest of a 75 ms frame, so a pass taking 30 ms waits 45 ms. wait() rather than sleep() lets
     * notify() on this object wake the loop early.
     */
    final public void run() {
        long deadline;
        try {
            try {
                while (running) {
                    deadline = System.currentTimeMillis();

                    synchronized (this) {
                        // Logic and animation advance only while the canvas is on screen, so menus
                        // pause the game.
                        if (canvas.isShown())

                        {

                            // Let canvas handle animations

                            updateTurn();

                            canvas.tick();
                        } // end if

                    } // end sync

                    long sleepMs;
                    // If the frame took 75 ms or longer, the thread only yields and the next frame
                    // starts at once.
                    if ((sleepMs = 75L - (System.currentTimeMillis() - deadline)) > 0L) {
                        // Sleep to maintain frame rate

                        synchronized (this) {

                            wait(sleepMs);

                        } // end sync

                    } else {
                        // No time left in this frame

                        Thread.yield();
                    }
                } // end while

            } catch (Exception ex) {
                // Ignored.

            } // end catch

            // This runs when running goes false or when a frame throws, so the canvas is always
            // released on exit.
            releaseCanvas();

        } catch (Exception ex) {

        } // end catch

    } // end run

    final public void startGame(byte[] dgram) {
        int received = 0;
        byte turn = 0;
        byte status = 0;
        byte[] pos = null;

        // A board dump is 3 header bytes (turn, status word for the board, status) plus 65 board
        // bytes, so anything shorter than 68 bytes is dropped before parsing; a null dgram means a
        // fresh game and passes.
        if ((dgram != null) && (dgram.length < 3 + 65)) {
            // Incomplete board dump.
            return;
        } // end if

        if (dgram != null) {
            // Parse board dump.
            received = 1;
            // Byte 0 goes into the static field turn, while byte 1 goes into the local turn that
            // is passed to the board constructor; the two are different values.
            this.turn = dgram[0];
            turn = dgram[1];
            status = dgram[2];

            pos = new byte[65];

            System.arraycopy(dgram, 3, pos, 0, pos.length);

            // A 69th byte, when present, carries this player's color and overrides the current
            // myColor.
            if (dgram.length > 3 + pos.length) // Optional trailing color byte
            {

                myColor = dgram[pos.length + 3];
            } // end if
        } else {
            // Fresh session.
            if (NetConnection.role == 2) {
                myColor = 1;
            } else {
                myColor = 0;
            } // end if else
            this.turn = 1;
        }

        // Construct board instance for type
        switch (gameType) {
            case 1:
                game = new CheckersGame(pos, turn, status);
                break;
            case 2:
                game = new CornersBoard(pos, turn, status);
                break;
        } // end switch

        // Prepare the board view.
        BoardCursor.start(this, 0, 7, Assets.loadSheet(0));

        BoardCursor.refresh();

        // Set the appropriate phase
        switch (connection.linkType()) {
            case 0:
                // In hot seat the side to move is always on this phone, whichever colour it is.
                if ((this.turn == 1) || (screenMode == 2)) {
                    setPhase(2);
                    setSubPhase(1);

                    break;
                } // end if

                setPhase(4);
                setSubPhase(0);

                break;
            case 2:
                setPhase(2);
                setSubPhase(1);

                break;
            case 4:
                switch (NetConnection.role) {
                    case 1:
                        setPhase(0);
                        setSubPhase(0);

                        // Show placeholder message
                        Board.setMessage("wait");

                        // wait for second player
                        break;
                    case 2:
                        Board.flip();
                        setPhase(4);
                        setSubPhase(0);

                        break;
                    case 3:
                        // Color 0 moves on turn 1 and color 1 moves on turn 2; the board is
                        // flipped for color 1 so that its own pieces sit at the bottom.
                        if (((myColor == 0) && (this.turn == 1))
                                || ((myColor == 1) && (this.turn == 2))) {
                            setPhase(2);
                            setSubPhase(1);
                        } else {
                            setPhase(4);
                            setSubPhase(0);
                        } // end if else

                        if (myColor == 1) {
                            Board.flip();
                        } // end if

                        break;
                } // end switch

                break;
            case 7:
                switch (gameStatus) {
                    case 1:
                        setPhase(0);
                        setSubPhase(0);

                        break;
                    case 2:
                        Board.flip();
                        setPhase(4);
                        setSubPhase(0);
                        myColor = 1;

                        break;
                } // end switch

                break;
        } // end switch

        // Prepare the board surface.
        canvas = new BoardCanvas(this);

        startLoop();
        display.setCurrent(canvas);

        // Provide load feedback once state is ready.
        if (received != 0) {
            MessageToast.show(Localizer.get("loaded"), true);

            // When the loaded game has black to move in mode 0, an empty write hands the turn to
            // the other side.
            if ((this.turn == 2) && (screenMode == 0)) {
                connection.sendMove(null);
            } // end if
        } // end if

    } // end startGame

    // Control loop lifecycle in one place so shutdown is predictable.
    synchronized private void startLoop() {
        loopThread = new Thread(this);

        running = true;

        loopThread.start();

    } // end startLoop

    /**
     * The thread exits on its next frame check and then releases the canvas itself.
     */
    private void stopLoop() {
        running = false;

        returnToMenu();

    } // end stopLoop

    final public void shutdown() {
        releaseCanvas();
        MediaManager.release();
        Assets.release();

        // Encourage garbage collection after releasing resources.
        System.gc();

    } // end shutdown

    /**
     * Per-frame turn state machine. Phase 7 ends the loop once the toast reaches state 4; phase 5
     * replays a received path step by step; phase 6 waits for the cursor to reach the path start;
     * phase 8 shows game over after the toast.
     */
    private void updateTurn() {
        if (MessageToast.getState() != 4) {
            // Tick toast until it is done

            MessageToast.tick();
        } else if (phase == 7) {

            stopLoop();

        } // end if else

        Cell dst;
        switch (phase) {
            case 5:
                // moveIndex indexes pathSquares; the cursor has to arrive at each square and stop
                // moving before the next step begins.
                dst = (Cell) game.pathSquares.elementAt(moveIndex);

                if ((dst.col == Board.displayColumn(BoardCursor.baseX))
                        && (dst.row == Board.displayRow(BoardCursor.baseY))) {
                    // Wait for animation to finish

                    if (BoardCursor.isMoving == false) {
                        // Index 0 is the origin, which is only selected; a move is made from index
                        // 1 on.
                        if (moveIndex > 0) {
                            game.movePiece(dst.col, dst.row);

                            // Intermediate squares of a multi-jump reselect the piece so the chain
                            // continues; the last square does not.
                            if (moveIndex != (game.pathSquares.size() - 1)) {
                                game.selectPiece(dst.col, dst.row);
                            } // end if

                            game.legalMoves.addElement(game.pathSquares.elementAt(moveIndex));
                        } // end if

                        // Once the final square has been played, the move is complete and endGame
                        // decides the outcome.
                        if (++moveIndex == game.pathSquares.size()) {
                            // we are at the end

                            endGame();

                            return;
                        } // end if

                        dst = (Cell) game.pathSquares.elementAt(moveIndex);

                        BoardCursor.walkTo(Board.displayColumn(dst.col), Board.displayRow(dst.row));
                    } // end if

                } // end if

                break;
            case 6:
                // The first path element is the origin of the remote move.
                dst = (Cell) game.pathSquares.firstElement();

                int x = Board.displayColumn(BoardCursor.baseX);
                int y = Board.displayRow(BoardCursor.baseY);

                if ((x == dst.col) && (y == dst.row)) {
                    // Cursor reached the first square of the received move

                    game.selectPiece(x, y);

                    moveIndex = 0;

                    setPhase(5);

                } // end if

                break;
            case 8:
                if (MessageToast.getState() == 4) {
                    // Wait for endGame message to finish

                    showGameOver();
                } // end if

                break;
        } // end switch

    } // end updateTurn

    public final void playMove() {
        // Legal-move tags are cleared and those squares marked dirty before the move is sent, so
        // highlights do not remain on screen.
        game.removeJumpedPieces(game.board);

        for (int i = 0; i < game.legalMoves.size(); i++) {
            Cell dstn = (Cell) game.legalMoves.elementAt(i);
            Board.setTag(game.board, dstn.col, dstn.row, 0);
            Board.addDirtySquare(dstn.col, dstn.row, false);

        } // end for

        // Create a copy of the vector of legal moves

        Vector moves;
        switch (screenMode) {
            case 0:
            case 4:
                // Copy of legalMoves with the cursor square appended, since the game state is
                // reset below by announceMustJump/finishTurn; encoded later, for example [(2,5),(3,4)]
                // becomes bytes 0x52, 0x43.
                moves = new Vector();

                for (int i = 0; i < game.legalMoves.size(); i++) {
                    moves.addElement(game.legalMoves.elementAt(i));
                } // end for

                Cell f = Cell.of(Board.displayColumn(BoardCursor.baseX), Board.displayRow(BoardCursor.baseY));
                moves.addElement(f);

                // Kind 1 is a win for the mover, 2 a draw, 3 play continues with the turn going to
                // the opponent.
                switch (game.getOutcome(game.board, 0, 0)) {
                    case 1:
                        if (screenMode == 4) {
                            MessageToast.show(ChatConnection.nickname + " " + Localizer.get("win"), false);
                        } else {
                            switch (myColor) {
                                case 0:
                                    MessageToast.show(Localizer.get("win_wh"), false);
                                    break;
                                case 1:
                                    MessageToast.show(Localizer.get("win_bl"), false);
                                    break;
                            } // end switch

                        } // end if else

                        setPhase(7);
                        setSubPhase(5);

                        break;
                    case 2:
                        MessageToast.show(Localizer.get("draw"), false);
                        setPhase(7);
                        setSubPhase(5);

                        break;
                    case 3:
                        switch (myColor) {
                            case 0:
                                setPhase(4);
                                setSubPhase(0);
                                Board.setMessage("bl_move");

                                turn = 2;

                                if (flipEnabled) {
                                    Board.flip();
                                } // end if

                                break;
                            case 1:
                                setPhase(4);
                                setSubPhase(0);
                                Board.setMessage("wh_move");

                                turn = 1;

                                if (flipEnabled) {
                                    Board.flip();
                                } // end if

                                break;
                        } // end switch
                }

                game.announceMustJump(null);

                game.finishTurn();

                byte[] data = encodeMoves(moves);
                // The cells are returned to Cell's pool once encoded; moves must not be used after
                // this point.
                Cell.recycleAll(moves);

                byte[] packet = new byte[1 + data.length];
                // Header 13 marks a move packet; the encoded squares follow from byte 1.
                packet[0] = 13;

                System.arraycopy(data, 0, packet, 1, data.length);

                // The write runs on its own thread so a blocking send does not stall the frame
                // loop that called playMove.
                Thread sender = new Thread() {

                    final private byte[] data;

                    {
                        data = packet;

                    } // end block

                    final public void run() {
                        connection.sendMove(data);

                    } // end run

                };

                sender.start();
                break;
            // Mode 2 is hot-seat: both colors share the device, so nothing is sent and the turn
            // alternates locally.
            case 2:
                // Update game state for move validity

                switch (game.getOutcome(game.board, 0, 0)) {
                    case 1:
                        setPhase(7);

                        if (turn == 1) {
                            MessageToast.show(Localizer.get("win_wh"), false);
                            setSubPhase(3);
                        } else {

                            MessageToast.show(Localizer.get("win_bl"), false);
                            setSubPhase(4);
                        } // end if else

                        break;
                    case 2:
                        setPhase(7);
                        setSubPhase(5);
                        MessageToast.show(Localizer.get("draw"), false);

                        break;
                    case 3:
                        // Flip turn ownership before next side continues.

                        turn = (turn == 1) ? (byte) 2 : (byte) 1;
                        Board.setMessage((turn == 1) ? "wh_move" : "bl_move");
                        if (flipEnabled) {
                            Board.flip();
                        } // end if

                        setPhase(2);
                        setSubPhase(1);

                        break;
                }

                game.announceMustJump(null);

                game.finishTurn();

                break;
        } // end switch

    } // end playMove

    /**
     * Runs after a remote move has been replayed, so a win here belongs to the opponent; that is
     * why the win texts are swapped compared with playMove.
     */
    private void endGame() {
        game.removeJumpedPieces(game.board);

        // Sync UI message with final game outcome.

        switch (game.getOutcome(game.board, 0, 0)) {
            case 1:
                if (screenMode == 4) {
                    MessageToast.show(ChatConnection.opponentName + " " + Localizer.get("win"), false);
                } else {
                    switch (myColor) {
                        case 0:
                            MessageToast.show(Localizer.get("win_bl"), false);
                            break;
                        case 1:
                            MessageToast.show(Localizer.get("win_wh"), false);
                            break;
                    } // end switch
                } // end if else

                setPhase(7);
                setSubPhase(6);

                break;
            case 2:
                MessageToast.show(Localizer.get("draw"), false);
                setPhase(7);
                setSubPhase(5);

                break;
            // After the opponent's move, play passes back to this player's own color.
            case 3:
                switch (myColor) {
                    case 0:
                        setPhase(2);
                        setSubPhase(1);
                        Board.setMessage("wh_move");

                        turn = 1;

                        if (flipEnabled) {
                            Board.flip();
                        } // end if

                        game.announceMustJump(null);

                        game.finishTurn();
                        System.gc();

                        return;
                    case 1:
                        setPhase(2);
                        setSubPhase(1);
                        Board.setMessage("bl_move");
                        turn = 2;

                        if (flipEnabled) {
                            Board.flip();
                        } // end if

                        game.announceMustJump(null);

                        game.finishTurn();
                        System.gc();

                        return;
                }
        }

        game.announceMustJump(null);
        game.finishTurn();
        System.gc();

    } // end endGame

    public static void show(Displayable d) {
        display.setCurrent(d);

    } // end show

    /**
     * Menu modes collapse into three screen modes: 0/1 become 0, 2/3 become 2 (hot-seat), 4–7
     * become 4 (chat network), and modes 4–7 also clear the opponent's name and login state.
     */
    public final void setScreenMode(int mode) {
        // Map menu action index to internal handling

        switch (mode) {
            case 0:
            case 1:
                screenMode = 0;

                break;
            case 2:
            case 3:
                screenMode = 2;

                break;
            case 4:
            case 5:
            case 6:
            case 7:
                ChatConnection.opponentName = "";
                ChatConnection.loggedIn = false;

                screenMode = 4;
                break;
        } // end switch

        try {
            byte[] request;
            switch (mode) {
                case 0:
                    myColor = 0;

                    break;
                // Mode 1 sets color 0 and then follows mode 3, starting a fresh AI connection and
                // sending request 8 instead of starting the game directly.
                case 1:
                    myColor = 0;
                    // fall through
                case 3:
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    } // end if

                    connection = new CheckersAi(this);

                    request = new byte[1];
                    request[0] = 8;

                    connection.execute(request);

                    return;
                case 2:
                    break;
                case 4:
                case 7:
                    request = new byte[1];
                    request[0] = 9;

                    // A result of 0 from request 9 means the game was created locally and can
                    // start right away.
                    if (connection.execute(request) == 0) {
                        startGame(null);
                        MessageToast.show(Localizer.get("game_created"), true);
                    } // end if

                    return;
                case 5:
                case 6:
                    request = new byte[1];
                    request[0] = 10;

                    connection.execute(request);

                    return;
                default:
                    return;
            } // end switch

            // Modes 0 and 2 start the game immediately.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            } // end if

            connection = new CheckersAi(this);
            startGame(null);

        } // end try
        catch (Exception ex) {
            // Ignored
        } // end catch

    } // end setScreenMode

    /**
     * After a finished game (phase 7) the full main menu is rebuilt; otherwise the continue menu
     * is shown over the current board image so play can resume.
     */
    public final void returnToMenu() {
        if (phase == 7) {
            setPhase(0);

            MediaManager.stopAll();
            MediaManager.playTone();
            CustomList.showSoftkeys();
            NetConnection.role = 0;

            // Set canvas background
            CustomList.setBackground(Assets.image(1));
            gameMenu.buildGameMenu();
        } else {
            gameMenu.buildContinueMenu();

            CustomList.hideSoftkeys();
            Board.setLeftStatus(Localizer.get("select"));
            Board.setRightStatus(Localizer.get("back"));

            // Set canvas background
            CustomList.setBackground(BoardCanvas.getBuffer());
        } // end if else

        showMenu();

    } // end returnToMenu

    // Update soft-key hints based on resume context.
    public static void resumeGame() {
        switch (screenMode) {
            case 0:
            case 2:
                Board.setLeftStatus("");

                break;
            case 4:
                Board.setLeftStatus(Localizer.get("msg"));

                break;
        } // end switch

        Board.setRightStatus(Localizer.get("menu"));
        BoardCanvas.reset();

        // Restore the game canvas.
        display.setCurrent(canvas);
        MediaManager.stopAll();

    } // end resumeGame

    // Apply a toggled settings option.
    public final void applyOption(String item, boolean isOn) {
        // The flip preference is read back through isFlipOn in the constructor.
        if (item.equals(Localizer.get("vibra"))) {
            SettingsStore.setVibraOn(isOn);

            settingsForm.setVibrationOption(isOn);
        } else if (item.equals(Localizer.get("flip"))) {
            flipEnabled = isOn;
            SettingsStore.setFlipOn(isOn);

            settingsForm.setFlipOption(isOn);
        } // end if else

    } // end applyOption

    /* **** These methods create respective UIs **** */
    public final void showMenu() {
        gameMenu.startAnimation();

        if (display.getCurrent() != gameMenu) {
            display.setCurrent(gameMenu);
        } // end if

    } // end showMenu

    public final void showSettings() {
        settingsForm = new SettingsForm(this);

        settingsForm.startAnimation();
        display.setCurrent(settingsForm);

    } // end showSettings

    public final void showInstructions() {
        String instrText;

        instrText = Localizer.get("control") + "\n\n";

        switch (gameType) {
            case 1:
                instrText = instrText + Localizer.get("instr_checkers");
                break;
            case 2:
                instrText = instrText + Localizer.get("instr_corners");
                break;
        }

        instrText = instrText + "\n\n" + Localizer.get("instr_net");

        instrText = instrText + Localizer.get("instr_net1");
        instrText = instrText + Localizer.get("instr_net2");

        InfoScreen instr = new InfoScreen(this, Localizer.get("instructions"), instrText, Localizer.get("back"));

        display.setCurrent(instr);

    } // end showInstructions

    public final void showAbout() {
        InfoScreen about = new InfoScreen(this, Localizer.get("about"), Localizer.get("about_text"),
                Localizer.get("wap"), Localizer.get("back"));

        display.setCurrent(about);

    } // end showAbout

    private void showLogin() {
        LoginForm login = new LoginForm(this, 1, Localizer.get("login"));

        display.setCurrent(login);

    } // end showLogin

    public final void showMessageList(Displayable previous, int mode) {
        MessageListScreen list = new MessageListScreen(this, previous, mode);

        list.startAnimation();
        display.setCurrent(list);

    } // end showMessageList

    public final void showMessageForm(Displayable back, String recipient) {
        connectTarget = 4;
        messageForm = new MessageViewForm(this, back, recipient);

        show(messageForm);
    } // end showMessageForm

    public final void showList(Vector names, Vector addresses) {
        DeviceSelectScreen found = new DeviceSelectScreen(this, names, addresses);

        found.startAnimation();
        display.setCurrent(found);

    } // end showList

    public final void showScreen(CustomList menu) {
        menu.stopAnimation();
        menu.startAnimation();

        show(menu);
    } // end showScreen

    public final void showWaitForm(int task) {
        String title = "";

        switch (task) {
            case 1:
                title = Localizer.get("game_order_title");
                break;
            case 2:
                title = Localizer.get("sms_sending");
                break;
        } // end switch

        // The screen is reused for the same task and made anew for another one.
        if (smsForm == null || smsForm.type != task) {
            smsForm = new SmsOrderForm(this, task, title);
        } // end if

        display.setCurrent(smsForm);
    } // end showWaitForm

    public final void sendComplaint() {
        Command sendCommand;
        Command cancelCommand;

        int[] scores = game.getScores();

        boolean pass = true;

        // user must have at least 6 points

        switch (myColor) {
            case 0:
                if (scores[gameType == 1 ? 1 : 0] < 6) {
                    pass = false;
                } // end if

                break;
            case 1:
                if (scores[gameType == 1 ? 0 : 1] < 6) {
                    pass = false;
                } // end if

                break;
        } // end switch

        if (!pass) {
            new MessageBox(display, Localizer.get("msg"), Localizer.get("compl_warn"));
            showScreen(gameMenu);

            return;
        } // end if

        TextField comment;

        Form form = new Form(Localizer.get("msg"));

        form.append(Localizer.get("compl_text"));

        sendCommand = new Command(Localizer.get("send"), Command.SCREEN, 1);
        cancelCommand = new Command(Localizer.get("cancel"), Command.CANCEL, 2);

        comment = new TextField(Localizer.get("comm"), "", 300, TextField.ANY);

        form.append(comment);

        form.addCommand(sendCommand);
        form.addCommand(cancelCommand);

        show(form);

        form.setCommandListener(new ReportListener(this, sendCommand, comment, cancelCommand));

    } // end sendComplaint

    // Kick off asynchronous connection using existing credentials.
    public final void connect() {
        // A network connection without an active session or session id logs in first; in any other
        // case the pending shortcut runs directly.
        if ((connection.linkType() == 4) && ((ChatConnection.state != 2) || (ChatConnection.sessionId == 0L))) {
            ChatConnection.nickname = LoginForm.loadRecord(1).toUpperCase();
            ChatConnection.password = LoginForm.loadRecord(2);

            // Without a saved nickname or target, the login form is shown instead of connecting.
            if ((ChatConnection.nickname.length() == 0) || (ChatConnection.password.length() == 0)) {
                showLogin();

                return;
            } // end if

            // The connection runs on a separate thread because socket setup blocks and must not
            // freeze the UI thread.
            Thread connector = new Thread() {
                final public void run() {
                    try {
                        // Check licence

                        String net;
                        net = ((MIDlet) midlet).getAppProperty("net");

                        // The "net" application property must equal "net" before any network play
                        // is allowed.
                        if ((net == null) || net.equals("net") == false) {
                            new MessageBox(GameController.getScreenDisplay(), Localizer.get("error"),
                                    Localizer.get("licence"));

                            showScreen(gameMenu);

                            return;
                        } // end if

                        // The server address is made up of the saved host (record 3) and port
                        // (record 4).
                        String server = "socket://" + LoginForm.loadRecord(3) + ":"
                                + LoginForm.loadRecord(4);

                        ((NetConnection)connection).login(6,server,
                                ChatConnection.nickname,ChatConnection.password,
                                null,null);
                    } // end try
                    catch (Exception ex) {
                        MessageBox.appendLog("Connect failed! \n" + ex.toString());

                        showScreen(gameMenu);

                    } // end catch

                } // end run

            };

            connector.start();

        } // end if
        else {
            connectByTarget();
        } // end else

    } // end connect

    // Branch to the requested menu shortcut.
    private void connectByTarget() {
        switch (connectTarget) {
            case 1:
                NetConnection.askWaitingGame();

                break;
            case 2:
                NetConnection.askOpenGames();

                break;
            case 3:
                NetConnection.askSavedGames();

                break;
            case 4:
                messageForm.sendMessage();

                break;
            default:
                System.err.println("Invalid connection target!");
                break;
        } // end switch

    } // end connectByTarget

    public final void onMenuAction(int actionIndex) {
        // Map menu action index to internal handling

        switch (actionIndex) {
            case 4:
                if (connection == null) {
                    connection = new NetConnection(this);
                } else if (connection.linkType() != 4) {
                    // only one connection is needed
                    connection = new NetConnection(this);
                } // end if else

                connection.attach(this);

                gameMenu.buildInviteMenu();

                showMenu();
                break;
            // Switch to Bluetooth for discovery process.
            case 7:
                try {
                    String net;
                    net = ((MIDlet) midlet).getAppProperty("net");

                    if ((net == null) || net.equals("net") == false) {
                        new MessageBox(display, Localizer.get("error"), Localizer.get("licence_bt"));
                        gameMenu.buildMainMenu();
                        showMenu();

                        return;
                    } // end if

                    connection = new BtConnection(this);
                    connection.attach(this);

                    gameMenu.buildJoinMenu();

                    showMenu();
                } // end try
                catch (Exception ex) {
                    // This error means that Bluetooth 
                    // is unavailable on device.

                    new MessageBox(getDisplay(), Localizer.get("error"),
                            Localizer.get("bt_err"));

                    connection = null;

                    gameMenu.buildMainMenu();
                    showMenu();
                } // end catch

                break;
        } // end switch

    } // end onMenuAction

    public final void showCreateGame() {
        loginForm = new LoginForm(this, 2, Localizer.get("create_game_label"));

        display.setCurrent(loginForm);

    } // end showCreateGame

    public final void showJoinGame() {
        loginForm = new LoginForm(this, 3, Localizer.get("join_game"));

        display.setCurrent(loginForm);

    } // end showJoinGame

    public final void showNetSettings() {
        loginForm = new LoginForm(this, 4, Localizer.get("net_settings"));

        display.setCurrent(loginForm);

    } // end showNetSettings

    private void showGameOver() {
        BoardCanvas.reset();

        switch (connection.linkType()) {
            case 4:
                MessageToast.show(Localizer.get("net_game_over"), false);

                break;
            default:
                MessageToast.show(Localizer.get("game_over"), false);
        } // end switch

        setSubPhase(0);
        setPhase(7);

        // Clearing the opponent's name and the saved one makes the next network game start from
        // invite.
        ChatConnection.opponentName = "";
        ChatConnection.announceOnline = true;

        LoginForm.saveOpponentRecord("");

    } // end showGameOver

    synchronized public static void setPhase(int phase) {
        GameController.phase = phase;
    } // end setPhase

    synchronized public static void setSubPhase(int subPhase) {
        GameController.subPhase = subPhase;
    } // end setSubPhase

    public static int getPhase() {
        return phase;
    } // end getPhase

    public static int getSubPhase() {
        return subPhase;
    } // end getSubPhase

    // Compact Vector<Cell> into the 1-byte packet protocol.
    public static byte[] encodeMoves(Vector moves) {
        byte[] dgram = new byte[moves.size()];

        for (int i = 0; i < moves.size(); i++) {
            Cell dstn = (Cell) moves.elementAt(i);

            dgram[i] = (byte) dstn.col;
            dgram[i] = (byte) (dgram[i] | (byte) (dstn.row << 4));
        } // end for

        return dgram;
    } // end encodeMoves

    /**
     * Reverses encodeMoves from offset onward; offset 1 skips the packet header.
     */
    private static Vector decodeMoves(byte[] dgram, int offset) {
        Vector moves = new Vector();

        for (int i = offset; i < dgram.length; i++) {
            Cell dstn = Cell.of(dgram[i] & 0x0F, (dgram[i] & 0x0F0) >>> 4);

            moves.addElement(dstn);
        } // end for

        return moves;
    } // end decodeMoves

    private static void releaseCanvas() {
        if (canvas != null) {
            BoardCanvas.releaseBuffers();

            canvas = null;
        } // end if

    } // end releaseCanvas

    final public void onChatMessage(String text) {
        MediaManager.vibrate();
        MediaManager.playJingle();

        if ((canvas != null) && canvas.isShown()) {
            MessageToast.show(Localizer.get("msg") + ": " + text.toUpperCase(), true);
        } // end if

        BoardCanvas.setOverlay(Assets.loadSheet(0), 0, 6);
        GameCanvas.setOverlay(Assets.loadSheet(0), 0, 6, 4, 4);

        gameMenu.unhighlight(1);

    } // end onChatMessage

    // Process the binary payload arriving with a board update.
    final public void onBoardReceived(byte[] data) {
        // Moves are only accepted while waiting for the opponent (phase 4); a packet needs a
        // header plus at least one square.
        switch (getPhase()) {
            case 4:
                if ((data == null) || (data.length < 2)) {
                    break;
                } // end if

                game.pathSquares = decodeMoves(data, 1);

                // add origin 
                // (vector contains only destinations)

                game.legalMoves.addElement(game.pathSquares.firstElement());
                Cell c = (Cell) game.pathSquares.firstElement();

                // Move the cursor to the first square of the move

                BoardCursor.walkTo(Board.displayColumn(c.col), Board.displayRow(c.row));
                // Phase 6 waits for the cursor to reach the origin and then begins the
                // step-by-step replay.
                setPhase(6);

                break;
        } // end switch

    } // end onBoardReceived

    // Handles high-level commands coming from either network or AI, so the main loop remains agnostic of transport specifics.
    final public void onCommand(byte[] command) {

        if ((command == null) || (command.length == 0)) {
            return;
        } // end if

        // The header byte selects the command; unknown headers are ignored.
        switch (command[0]) // header
        {
            case 10:
                // remove the command listener from canvas
                if (((ChatConnection) connection).progress != null) {

                    ((ChatConnection) connection).progress.listener = null;
                } // end if

                startGame(null);

                return;
            case 11:
                MediaManager.vibrate();
                MediaManager.playJingle();

                // board received
                game.updateRightLabel();

                // The first move then goes to this side when it is waiting (status 1 or role
                // 1), and the role is cleared so that only happens once.
                if ((gameStatus == 1) || (NetConnection.role == 1)) {
                    NetConnection.role = 0;

                    setPhase(2);
                    setSubPhase(1);
                } // end if

                if (Board.mustJump == true) {
                     switch (GameController.myColor) 
                    {
                        case 0:
                            if(turn == 1)
                                Board.setMessage("need_kill");
                            
                            break;
                        case 1:
                            if(turn == 2)
                                Board.setMessage("need_kill");
                    } // end switch

                }  else {
                    if (turn == 1) {
                        Board.setMessage("wh_move");
                    } else {
                        Board.setMessage("bl_move");
                    } // end if else
                }// end if else

                return;
            case 12:
                switch (connection.linkType()) {
                    case 4:
                        game.updateRightLabel();
                        break;
                    case 7:
                        if (!canvas.isShown()) {
                            gameMenu.stopAnimation();
                            display.setCurrent(canvas);
                        } // end if

                        MessageToast.show(ChatConnection.opponentName + " " + Localizer.get("offline"), false);

                        connection.disconnect();

                        setSubPhase(0);
                        setPhase(8);
                        break;
                } // end switch

                return;
            case 15:
                if (command.length < 2) {
                    return;
                } // end if

                BoardCanvas.onRemoteMove(command[1]);
                break;
            case 16: {
                if (!canvas.isShown()) {
                    gameMenu.stopAnimation();
                    display.setCurrent(canvas);
                } // end if
                // Close the game and return to the game menu
                MessageToast.show(Localizer.get("conn_term"), false);

                connection.disconnect();

                setSubPhase(0);
                setPhase(8);

                return;
            }
            case 17: {
                // parse error code

                if (command.length < 5) {
                    return;
                } // end if

                // The error code is a little-endian 32-bit int in bytes 1–4, so bytes 9C 01 00 00
                // give 412.
                int code = command[1] & 0xff | (command[2] & 0xff) << 8 | (command[3] & 0xff) << 16
                        | (command[4] & 0xff) << 24;

                switch (code) {
                    // 412/413 return to login; 414 ends the game; 419/421/422 drop the opponent
                    // and go back to the invite menu.
                    case 412:
                    case 413:
                        connection.disconnect();
                        showLogin();

                        // remove the command listener from canvas
                        if (((ChatConnection) connection).progress != null) {

                            ((ChatConnection) connection).progress.listener = null;
                        } // end if

                        break;
                    case 414:
                        display.setCurrent(canvas);

                        connection.disconnect();

                        setSubPhase(0);
                        setPhase(8);

                        break;
                    case 419:
                    case 421:
                    case 422:
                        ChatConnection.opponentName = "";
                        LoginForm.saveOpponentRecord("");
                        gameMenu.buildInviteMenu();
                        showMenu();

                        // remove the command listener from canvas
                        if (((ChatConnection) connection).progress != null) {

                            ((ChatConnection) connection).progress.listener = null;
                        } // end if

                        break;
                } // end switch

                }
                return;
            case 18:
                // remove the command listener from canvas
                if (((ChatConnection) connection).progress != null) {

                    ((ChatConnection) connection).progress.listener = null;
                } // end if

                // find out if contact name and user name exist
                if (LoginForm.loadRecord(1).length() == 0
                        || LoginForm.loadRecord(2).length() == 0) {
                    try {
                        LoginForm.saveLoginRecords();
                    } // end try
                    catch (RecordStoreException e) {
                    } // end catch
                    catch (IOException e) {
                    } // end catch

                } // end if

                if (MessageListScreen.pendingCount > 0) {
                    showMessagesPrompt();
                } else {
                    connectByTarget();
                } // end if else

                return;
            case 19:

                // Surrender/leave: offline goes straight to game over, a network game sends 19 to
                // the peer, Bluetooth disconnects.
                switch (connection.linkType()) {
                    case 0:
                        display.setCurrent(canvas);
                        showGameOver();
                        break;
                    case 4:
                        byte[] request = new byte[1];
                        request[0] = 19;
                        connection.execute(request);
                        display.setCurrent(canvas);
                        setSubPhase(0);
                        setPhase(8);

                        NetConnection.role = 0;
                        break;
                    case 7:
                        display.setCurrent(canvas);
                        connection.disconnect();

                        setSubPhase(0);
                        setPhase(8);
                        break;
                } // end switch

                return;
            case 20: {
                // remove the command listener from canvas
                if (((ChatConnection) connection).progress != null) {

                    ((ChatConnection) connection).progress.listener = null;
                } // end if

                // The rest of the command after the header is a board dump in startGame's format.
                byte[] board = new byte[command.length - 1];
                System.arraycopy(command, 1, board, 0, command.length - 1);

                ChatConnection.opponentName = LoginForm.getOpponent();
                startGame(board);

                return;
            }
            case 21:
                if (command.length < 2) {
                    return;
                } // end if

                // A positive flag joins an existing game (mode 5); otherwise a new one is created
                // (mode 4).
                if (command[1] > 0) {
                    setScreenMode(5);
                    return;
                } // end if

                setScreenMode(4);

                return;
        } // end switch

    } // end onCommand

    private void showMessagesPrompt() {
        Command readCommand;
        Command cancelCommand;

        Form form = new Form(Localizer.get("msg"));

        form.append(Localizer.get("have_msgs"));

        readCommand = new Command(Localizer.get("read"), Command.SCREEN, 1);
        cancelCommand = new Command(Localizer.get("cancel"), Command.CANCEL, 2);

        form.addCommand(readCommand);
        form.addCommand(cancelCommand);

        show(form);

        form.setCommandListener(new CommandListener() {

            final private Command readButton;
            final private Command cancelButton;

            {
                readButton = readCommand;
                cancelButton = cancelCommand;
            } // end block

            final public void commandAction(Command cmd, Displayable displ) {
                if (cmd == readButton) {
                    showMessageList(null, 1); // show list of messages
                } else if (cmd == cancelButton) {
                    switch (MainMenu.menuState) {
                        case 5:
                            gameMenu.buildJoinMenu();
                            break;
                        case 6:
                            gameMenu.buildInviteMenu();
                            break;
                    } // end switch

                    showMenu();
                } // end if else

            } // end commandAction

        });

    } // end showMessagesPrompt

    final public void onConnectFailed() {
        // Connection failed
        new MessageBox(display, Localizer.get("error"), Localizer.get("con_err"));

        connection.disconnect();

        // The loop is stopped and phase 7 is set before returnToMenu so that the full main menu is
        // rebuilt.
        running = false;

        setSubPhase(0);
        setPhase(7);

        returnToMenu();
    } // end onConnectFailed

    public static Display getScreenDisplay() {
        return display;
    } // end getScreenDisplay

} // end GameController
