/*
 * Stand-in for the phone's SMS service behind javax.wireless.messaging, which MicroEmulator lacks.
 * MicroEmulator's Connector.open("sms://...") loads org.microemu.cldc.<scheme>.Connection and calls its
 * ClosedConnection.open(url); this class answers with a MessageConnection that really keeps every text
 * message sent (address and text) in SENT, and also appends it as one line "address<TAB>text" to the file
 * named by the system property "sms.file" when that is set. Like a phone, it cannot send to an address
 * that is not "sms://" and a phone number (digits after an optional +, an optional ":port") and throws
 * an IOException then.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Every message sent, oldest first, as {address, text}. */
    public static final List<String[]> SENT = new Vector<String[]>();

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    /** Only text messages: the game sends no other kind. */
    public Message newMessage(String type) {
        // Type is ignored; JSR 120 gives a BinaryMessage for "binary".
        Text message = new Text();
        message.setAddress(url);
        return message;
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        if (!text.address.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IOException("cannot send to " + text.address);
        }
        SENT.add(new String[] {text.address, text.payload});
        String file = System.getProperty("sms.file");
        if (file != null) {
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                out.write(text.address + "\t" + text.payload + "\n");
            } finally {
                out.close();
            }
        }
    }

    /**
     * Sending still works after close here; under JSR 120 it throws IOException.
     */
    public void close() {
        // nothing to release: each message is kept when it is sent
    }

    /** A text message as the phone keeps it until it is sent. */
    private static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
