/*
 * STAND-IN for the game server the network play connects to (not part of the game, not packed into
 * its jar). A plain socket server speaking the game's chunk protocol with unnamed.ChunkCodec and
 * unnamed.RecordWriter: requests are [3 session id][4 command][arguments], answers [4 command][arguments].
 * It keeps, in memory, the players that registered, the games they created, joined and adjourned,
 * the messages for players who are offline and the complaints ("abuse"). It keeps each game's board,
 * applying the moves it relays, so an adjourned game is resumed where it stopped; 421 answers a
 * resume of a game it does not know.
 * Start: java -cp target/classes gameserver.GameServer 7777
 */
package gameserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import unnamed.Chunk;
import unnamed.ChunkCodec;
import unnamed.RecordWriter;

public final class GameServer implements Runnable {

	/** Registered players: name -> password. **/
	private final Hashtable passwords = new Hashtable();
	/** Logged-in players: name -> Player. **/
	private final Hashtable online = new Hashtable();
	/** Messages kept for players who are offline: name -> Vector of Object[]{sender, time, text}. **/
	private final Hashtable mail = new Hashtable();
	/** Games created and not yet joined. **/
	private final Vector waiting = new Vector();
	/** Adjourned games. **/
	private final Vector saved = new Vector();
	/** Complaints sent to "abuse". **/
	public final Vector complaints = new Vector();
	private final Random random = new Random();
	private final ServerSocket server;

	public GameServer(ServerSocket server) {
		this.server = server;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		System.out.println("stand-in game server on port " + port);
		new GameServer(new ServerSocket(port)).run();
	}

	public void run() {
		try {
			while(true) {
				new Thread(new Player(server.accept())).start();
			}
		} catch(IOException ex) {
		}
	}

	/** Two players (names[0] created, names[1] joined) and the game type; players[i] is null once one left. **/
	private static final class Game {
		String[] names = new String[2];
		Player[] players = new Player[2];
		String invited;
		int type;
		boolean adjourned;
		/** Piece codes as Board has them (0/1 men, 2/3 kings, 4 empty), index row*8 + col. **/
		byte[] board = new byte[64];
		/** 1 white (colour 0) to move, 2 black (colour 1). **/
		int turn = 1;
		/** Pieces taken by colour 0 and by colour 1. **/
		int[] captures = new int[2];

		/** The start position of CheckersGame or CornersBoard: colour 1 at the top, colour 0 at the bottom. **/
		Game(int type) {
			this.type = type;
			for(int i = 0; i<64; i++) {
				int col = i%8, row = i/8;
				board[i] = 4;
				if(type==1 && (col + row)%2==1 && row!=3 && row!=4)
					board[i] = (byte)(row<3? 1 : 0);
				else if(type!=1 && col>=5 && row<=3)
					board[i] = 1;
				else if(type!=1 && col<=2 && row>=4)
					board[i] = 0;
			}
		}

		/** Applies a move packet (13, then col | row << 4 of each square of the path) and passes the turn. **/
		void move(byte[] path) {
			if(path.length<3)
				return;
			byte piece = board[square(path[1])];
			board[square(path[1])] = 4;
			for(int k = 2; k<path.length && type==1; k++) {
				int from = square(path[k - 1]), to = square(path[k]);
				int step = (to/8>from/8? 8 : -8) + (to%8>from%8? 1 : -1);
				for(int i = from + step; i!=to; i += step) {
					if(board[i]!=4) {
						board[i] = 4;
						captures[turn - 1]++;
					}
				}
				if((piece==0 && to/8==0) || (piece==1 && to/8==7))
					piece += 2;
			}
			board[square(path[path.length - 1])] = piece;
			turn = 3 - turn;
		}

		private int square(byte b) {
			return (b>>4 & 0x0F)*8 + (b & 0x0F);
		}

		/** Command 20 and the dump GameController.startGame reads: turn, the two scores in the order the
		 * board's constructor takes them (checkers: black's, white's captures; corners recounts on the next
		 * move), Board.serialize's 65 bytes (version 1, then each square with its dark-square marker in
		 * bit 0), and the colour of the player it goes to. **/
		byte[] dump(int colour) {
			byte[] data = new byte[70];
			data[0] = 20;
			data[1] = (byte)turn;
			data[2] = (byte)captures[1];
			data[3] = (byte)captures[0];
			data[4] = 1;
			for(int i = 0; i<64; i++)
				data[5 + i] = (byte)(board[i]<<1 | (i/8 + i%8)%2);
			data[69] = (byte)colour;
			return data;
		}

		Player peer(Player p) {
			return players[players[0]==p? 1 : 0];
		}
	}

	private final class Player implements Runnable {
		private final Socket socket;
		private OutputStream out;
		String name = null;
		long session = 0;
		Game game = null;

		Player(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				long id = 0;
				Chunk chunk;
				while((chunk = ChunkCodec.readChunk(in))!=null) {
					if(chunk.tag==3) {
						id = ((Long)chunk.value).longValue();
					} else if(chunk.tag==4) {
						synchronized(GameServer.this) {
							handle(((Integer)chunk.value).intValue(), id, in);
						}
					}
				}
			} catch(Exception ex) {
				System.out.println("connection: " + ex);
			}
			synchronized(GameServer.this) {
				leave(false);
				if(name!=null && online.get(name)==this)
					online.remove(name);
			}
			try { socket.close(); } catch(IOException ex) { }
		}

		private Object arg(InputStream in) {
			return ChunkCodec.readChunk(in).value;
		}

		private void handle(int command, long id, InputStream in) {
			if(command==6 || command==7) {
				String user = ((String)arg(in)).toUpperCase();
				String pwd = (String)arg(in);
				if(command==7) {
					System.out.println("register " + user + " (" + arg(in) + " " + arg(in) + ")");
					if(passwords.containsKey(user)) {
						error(413, "The name " + user + " is taken");
						return;
					}
					passwords.put(user, pwd);
				} else if(!pwd.equals(passwords.get(user))) {
					error(412, "Wrong name or password");
					return;
				}
				name = user;
				session = random.nextLong() | 1;
				online.put(name, this);
				Vector kept = (Vector)mail.remove(name);
				for(int i = 0; kept!=null && i<kept.size(); i++) {
					Object[] m = (Object[])kept.elementAt(i);
					send(300, new Chunk[] { text(301, (String)m[0]), new Chunk(303, 5, 8, m[1]), text(304, (String)m[2]) });
				}
				send(14, new Chunk[] { new Chunk(3, 5, 8, new Long(session)) });
				return;
			}
			if(command==814) {
				Object move = arg(in);
				if(game!=null && game.peer(this)!=null)
					game.peer(this).send(814, new Chunk[] { new Chunk(814, 2, 1, move) });
				return;
			}
			if(command==15 || command==16) {
				arg(in);	// Bluetooth nickname: not for the server
				return;
			}
			Object[] args = new Object[command==300? 3 : command==811? 1 : command==9 || command==10? 3 : command==13 || command==815? 0 : 1];
			for(int i = 0; i<args.length; i++)
				args[i] = arg(in);
			if(name==null || id!=session) {
				error(413, "Not logged in");
				return;
			}
			switch(command) {
				case 19:
					send(19, new Chunk[] { new Chunk(1901, 4, 4, new Integer(joinable(type(args), "").size())) });
					break;
				case 24: {
					Vector games = joinable(type(args), "");
					Chunk[] list = new Chunk[1 + 2*games.size()];
					list[0] = new Chunk(2401, 4, 4, new Integer(games.size()));
					for(int i = 0; i<games.size(); i++) {
						Game g = (Game)games.elementAt(i);
						list[1 + 2*i] = text(8, g.names[0]);
						list[2 + 2*i] = new Chunk(1, 1, 1, new Boolean(name.equals(g.invited)));
					}
					send(24, list);
				} break;
				case 23: {
					Vector games = new Vector();
					for(int i = 0; i<saved.size(); i++) {
						Game g = (Game)saved.elementAt(i);
						if(g.type==type(args) && (name.equals(g.names[0]) || name.equals(g.names[1])))
							games.addElement(g.names[name.equals(g.names[0])? 1 : 0]);
					}
					Chunk[] list = new Chunk[1 + 2*games.size()];
					list[0] = new Chunk(2301, 4, 4, new Integer(games.size()));
					for(int i = 0; i<games.size(); i++) {
						list[1 + 2*i] = text(8, (String)games.elementAt(i));
						list[2 + 2*i] = new Chunk(1, 1, 1, new Boolean(online.containsKey(games.elementAt(i))));
					}
					send(23, list);
				} break;
				case 9: {
					String opponent = ((String)args[1]).toUpperCase();
					if(opponent.length()>0 && !passwords.containsKey(opponent)) {
						error(419, "No player " + opponent);
						break;
					}
					leave(false);
					game = new Game(type(args));
					game.names[0] = name;
					game.players[0] = this;
					game.invited = opponent;
					waiting.addElement(game);
				} break;
				case 10: {
					String opponent = ((String)args[1]).toUpperCase();
					if(opponent.length()>0 && !passwords.containsKey(opponent)) {
						error(419, "No player " + opponent);
						break;
					}
					if(((Integer)args[2]).intValue()==2) {
						resume(type(args), opponent);
						break;
					}
					Vector games = joinable(type(args), opponent);
					if(games.size()==0) {
						error(422, "No game to join");
						break;
					}
					leave(false);
					game = (Game)games.firstElement();
					waiting.removeElement(game);
					game.names[1] = name;
					game.players[1] = this;
					send(17, new Chunk[] { new Chunk(17, 7, 1, new byte[] { 10 }) });
					send(16, new Chunk[] { text(8, game.names[0]) });
					game.players[0].send(16, new Chunk[] { text(8, name) });
				} break;
				case 811:
					if(game==null || game.peer(this)==null) {
						error(414, "The game is over");
						break;
					}
					game.move((byte[])args[0]);
					game.peer(this).send(811, new Chunk[] { new Chunk(802, 7, ((byte[])args[0]).length, args[0]) });
					break;
				case 815:
					leave(true);
					break;
				case 300: {
					String to = ((String)args[0]).toUpperCase();
					if(to.equals("ABUSE")) {
						complaints.addElement(name + ": " + args[2]);
						System.out.println("complaint from " + name + ": " + args[2]);
					} else if(online.containsKey(to)) {
						((Player)online.get(to)).send(300, new Chunk[] { text(301, name), new Chunk(303, 5, 8, args[1]), text(304, (String)args[2]) });
					} else if(passwords.containsKey(to)) {
						if(!mail.containsKey(to))
							mail.put(to, new Vector());
						((Vector)mail.get(to)).addElement(new Object[] { name, args[1], args[2] });
					} else {
						error(419, "No player " + to);
					}
				} break;
			}
		}

		private int type(Object[] args) {
			return ((Integer)args[0]).intValue();
		}

		/** Waiting games of the type created by others for this player or for anybody, by the named creator if one is given. **/
		private Vector joinable(int type, String creator) {
			Vector games = new Vector();
			for(int i = 0; i<waiting.size(); i++) {
				Game g = (Game)waiting.elementAt(i);
				if(g.type==type && g.players[0]!=this && (g.invited.length()==0 || g.invited.equals(name))
						&& (creator.length()==0 || creator.equals(g.names[0])))
					games.addElement(g);
			}
			return games;
		}

		/** Resumes the adjourned game with the opponent: the board dump (20) with this player's colour, then,
		 * once both are back, each is told that the other joined (16), as for a new game. **/
		private void resume(int type, String opponent) {
			Game g = null;
			for(int i = 0; i<saved.size(); i++) {
				Game kept = (Game)saved.elementAt(i);
				if(kept.type==type && (name.equals(kept.names[0]) && opponent.equals(kept.names[1])
						|| name.equals(kept.names[1]) && opponent.equals(kept.names[0])))
					g = kept;
			}
			if(g==null) {
				error(421, "No saved game with " + opponent);
				return;
			}
			leave(false);
			game = g;
			int colour = name.equals(g.names[0])? 0 : 1;
			g.players[colour] = this;
			send(17, new Chunk[] { new Chunk(17, 7, 70, g.dump(colour)) });
			if(g.peer(this)!=null) {
				saved.removeElement(g);
				g.adjourned = false;
				send(16, new Chunk[] { text(8, opponent) });
				g.peer(this).send(16, new Chunk[] { text(8, name) });
			}
		}

		/** Leaves the current game; the opponent is told (15). An adjourned game (815) is kept as saved. **/
		private void leave(boolean adjourn) {
			if(game==null)
				return;
			waiting.removeElement(game);
			Player peer = game.peer(this);
			game.players[game.players[0]==this? 0 : 1] = null;
			if(adjourn && game.names[1]!=null && !game.adjourned) {
				game.adjourned = true;
				saved.addElement(game);
			}
			game = null;
			if(peer!=null)
				peer.send(15, new Chunk[] { text(8, name) });
		}

		private void error(int code, String text) {
			System.out.println("error " + code + " to " + name + ": " + text);
			send(401, new Chunk[] { new Chunk(401, 4, 4, new Integer(code)), text(402, text) });
		}

		private Chunk text(int tag, String value) {
			return new Chunk(tag, 6, value.length(), value);
		}

		void send(int command, Chunk[] args) {
			RecordWriter writer = new RecordWriter();
			writer.writeValue(new Chunk(4, 4, 4, new Integer(command)));
			for(int i = 0; i<args.length; i++)
				writer.writeValue(args[i]);
			try {
				synchronized(this) {
					writer.flushTo(out);
					out.flush();
				}
			} catch(Exception ex) {
				System.out.println("send to " + name + ": " + ex);
			}
		}
	}
}
