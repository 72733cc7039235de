package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** Link to the game server over a socket. Requests are chunks [3 session id][4 command][arguments];
 * the answers are read by ChatConnection.readChunks.
 */
public final class NetConnection extends ChatConnection {

	/** 1 created a game and waits, 2 joined a new game, 3 resumed a saved game. **/
	public static int role = 0;
	/** Entry of the invite menu: 0 new, 1 invited game, 2 saved game. **/
	public static int inviteMode = 0;
	private Thread writerThread = null;

	public NetConnection(GameController _owner) {
		super(_owner);
	}

	public final int linkType() {
		return 4;
	}

	public final int getStatus() {
		return state;
	}

	public final void connect(String address) throws IOException {
		connection = (StreamConnection)Connector.open(address);
		openStreams();
	}

	/** Type 6 logs in, type 7 registers with phone and model; the server's answer 14 sets the session.
	 */
	public final void login(int type, String server, String name, String pwd, String phone, String model) throws IOException {
		// A new login replaces an earlier link, whose threads must end before state 2 is set again.
		disconnect();
		try {
			// Before the first login writerThread is null; the exception this raises is caught and
			// the login goes on.
			readerThread.join();
			writerThread.join();
		} catch(Exception _xx) { }
		progress = new ProgressCanvas(Localizer.get("connect"));
		progress.listener = owner;
		GameController.show(progress);
		// ProgressCanvas counts 2-second passes, so 40000 ms gives 20 passes before
		// onConnectFailed.
		progress.startTimer(40000);
		try {
			connect(server);
		} catch(IOException _xx) {
			// The failure reaches the caller as the exception; clearing the listener keeps the
			// running timer from reporting it again.
			progress.listener = null;
			throw _xx;
		}
		nickname = name.toUpperCase();
		sessionId = 0;
		// Holding the queue lock keeps one request's chunks together against other senders.
		synchronized(sendQueue) {
			// Drops what a closed link left unsent.
			sendQueue.size = 0;
			Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
			sendQueue.writeValue(chunk);
			chunk.set(4, 4, 4, new Integer(type));
			sendQueue.writeValue(chunk);
			chunk.set(601, 6, name.length(), name);
			sendQueue.writeValue(chunk);
			chunk.set(602, 6, pwd.length(), pwd);
			sendQueue.writeValue(chunk);
			if(type==7) {
				chunk.set(701, 6, phone.length(), phone);
				sendQueue.writeValue(chunk);
				chunk.set(702, 6, model.length(), model);
				sendQueue.writeValue(chunk);
			}
		}
		// The link is up; the session id follows with answer 14.
		state = 2;
		writerThread = new Thread() {
			public final void run() {
				long pinged = System.currentTimeMillis();
				try {
					while(state==2) {
						// Pings start only once answer 14 has set the session, and then every 20
						// seconds.
						if(sessionId!=0 && System.currentTimeMillis()-pinged>20000) {
							sendPing();
							pinged = System.currentTimeMillis();
						}
						sendQueue.flushTo(output);
						output.flush();
						Thread.sleep(100);
					}
				} catch(Exception _xx) { }
			}
		};
		writerThread.start();
		readerThread = new Thread(this);
		readerThread.start();
	}

	/** Asks whether a game waits to be joined (answer 19). **/
	public static void askWaitingGame() {
		sendRequest(19, null);
	}

	/** Asks for the games other players created for this one or for anybody (answer 24). **/
	public static void askOpenGames() {
		sendRequest(24, null);
	}

	/** Asks for the adjourned games (answer 23). **/
	public static void askSavedGames() {
		sendRequest(23, null);
	}

	private static void sendRequest(int command, String opponent) {
		synchronized(sendQueue) {
			Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
			sendQueue.writeValue(chunk);
			chunk.set(4, 4, 4, new Integer(command));
			sendQueue.writeValue(chunk);
			// Argument tags are the command times 100 plus the position: command 9 gives 901, 902
			// and 903.
			chunk.set(command*100+1, 4, 4, new Integer(GameController.gameType));
			sendQueue.writeValue(chunk);
			if(opponent!=null) {
				chunk.set(command*100+2, 6, opponent.length(), opponent);
				sendQueue.writeValue(chunk);
				chunk.set(command*100+3, 4, 4, new Integer(inviteMode));
				sendQueue.writeValue(chunk);
			}
		}
	}

	/** Creates a game for the opponent named in the create form, or for anybody, and waits. **/
	public final int createGame() {
		role = 1;
		// An empty opponent name opens the game to anybody.
		sendRequest(9, (inviteMode==0)? "" : LoginForm.getOpponent());
		return 0;
	}

	/** Joins a waiting game (any, or the named player's) or resumes the game saved with the named player. **/
	public final int joinGame() {
		role = (inviteMode==2)? 3 : 2;
		sendRequest(10, (inviteMode==0)? "" : LoginForm.getOpponent());
		return 0;
	}

	public final void disconnect() {
		// State 1 ends the writer loop within about 100 ms; what is already queued is still
		// flushed before the streams close.
		state = 1;
		sessionId = 0;
		try {
			sendQueue.flushTo(output);
			output.flush();
		} catch(Exception _xx) { }
		try {
			input.close();
			output.close();
			connection.close();
		} catch(Exception _xx) { }
		input = null;
		output = null;
		connection = null;
	}
}
