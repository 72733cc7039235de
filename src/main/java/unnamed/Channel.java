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
	int writeBytes(byte[] data);

	int readBytes(byte[] data);

	int available();

	int getStatus();
}
