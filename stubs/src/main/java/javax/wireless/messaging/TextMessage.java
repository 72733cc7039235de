/*
 * Stand-in for the phone's javax.wireless.messaging API (JSR 120): only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
