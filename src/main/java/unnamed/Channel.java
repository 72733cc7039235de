package unnamed;

import java.io.IOException;

/**
 * Link used to reach and talk to another device.
 */
public interface Channel {
	void attach(GameController controller);

	void connect(String address) throws IOException;

	void disconnect();

	int sendText(String to, long time, String body);

	/**
	 * Returns an int, whose meaning the callers decide.
	 */
	int sendMove(byte[] data);

	/**
	 * Carries out the request in byte 0: 7 save, 8 load, 9 create a game, 10 join one, 15 send a
	 * cursor step, 19 finish the game.
	 */
	int execute(byte[] data);

	/** 0 the computer on this phone, 4 the game server, 7 Bluetooth. */
	int linkType();

	int getStatus();
}
