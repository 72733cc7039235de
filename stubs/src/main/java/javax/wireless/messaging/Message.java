/*
 * Stand-in for the phone's javax.wireless.messaging API (JSR 120), which no registry serves:
 * only the members the game calls. The phone's SMS service behind it is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
