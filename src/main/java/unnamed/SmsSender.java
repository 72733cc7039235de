package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Class to handle SMS operations.
 */
public final class SmsSender extends Thread {
	private final String payload;
	private final String address;
	public boolean finished = false;
	public boolean succeeded = false;
	
	public SmsSender(String number, String message) {
		address = "sms://"+number;
		payload = message;
	}
	
	public final void send() {
		this.start();
	}
	
	public final void run() {
		boolean sent = true;
		TextMessage textMessage = null;
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(address);
			textMessage = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(address);
			textMessage.setPayloadText(payload);
			messageConnection.send(textMessage);
		} catch (Throwable _fail) {
			sent = false;
		}
		if(messageConnection!=null) {
			try {
				messageConnection.close();
			} catch(IOException _ex) { }
		}
		// succeeded is set before finished, so a poller that sees finished then reads the result.
		// Neither field is volatile.
		succeeded = sent;
		finished = true;
	}
}
