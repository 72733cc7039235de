/*
 * Builds one of two SMS screens: a purchase text that shows the order text and number, or a form
 * for sending a text to a phone number the user types. The action commands are added only when
 * smsEnabled is set and the messaging API class is present. Buying passes through a warning screen
 * whose OK command sends smsText to smsNumber. Both paths send on a background thread that shows a
 * progress gauge and then a result screen. Every follow-up screen uses this form as its command
 * listener, so commandAction tells them apart by label.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class SmsOrderForm extends Form implements CommandListener {

	public static String smsText = "xxx";
    public static String smsNumber = "yyy";
    public static String separator = "...";
    public static boolean smsEnabled = true;

    private final String backLabel = Localizer.get("back");
    private final String buyLabel = Localizer.get("buy");
    private final String sendLabel = Localizer.get("send");
    
    int type;
    private GameController owner;
    /**
     * Static, so commandAction reads the field of the most recently built friend form.
     */
    private static TextField phoneField;

    public SmsOrderForm(GameController owner, int type, String title) {
        super(title);
        this.owner = owner;
        this.type = type;

        // When this is false, the forms show only text and a back command.
        boolean pressHint = (smsEnabled && isSmsSupported());

        switch (this.type) {
            case 1:
                buildBuyForm(pressHint);
                break;
            case 2:
                buildFriendForm(pressHint);
                break;
            // Any other type leaves the form empty except for the listener.
            default:
                System.err.println("Unknown type of sms sending screen!");
                break;
        }
        this.setCommandListener(this);
    }

    private void buildBuyForm(boolean pressHint) {
        StringBuffer txt = new StringBuffer();
        txt.append(Localizer.get("game_buy_1"));
        if (pressHint) {
            txt.append(' ');
            txt.append(Localizer.get("game_buy_press"));
        }
        txt.append(' ');
        txt.append(Localizer.get("game_buy_2"));
        txt.append(' ');
        txt.append(smsText);
        txt.append(' ');
        txt.append(Localizer.get("game_buy_3"));
        txt.append(' ');
        txt.append(smsNumber);
        txt.append(".\n");
        this.append(txt.toString());
        this.append(separator);
        if (pressHint) {
            this.addCommand(new Command(buyLabel, Command.OK, 1));
        }
        this.addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void buildFriendForm(boolean pressHint) {
        StringBuffer txt = new StringBuffer();
        txt.append(Localizer.get("friend_text"));
        // Allows up to 12 characters in phone-number mode and starts with "+7".
        phoneField = new TextField(Localizer.get("friend_label"), "", 12, TextField.PHONENUMBER);
        phoneField.setString("+7");
        this.append(txt.toString());
        this.append(phoneField);
        if (pressHint) {
            this.addCommand(new Command(sendLabel, Command.OK, 1));
        }
        this.addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void showWarning() {
        Form warning = new Form(Localizer.get("order_warn_title"));
        warning.append(Localizer.get("order_warn"));
        warning.addCommand(new Command("OK", Command.OK, 1));
        warning.addCommand(new Command(backLabel, Command.BACK, 2));
        warning.setCommandListener(this);
        GameController.show(warning);
    }

    private void showSent() {

        String msg = "";
        // An unknown type shows the title with an empty message.
        switch (type) {
            case 1:
                msg = Localizer.get("order_sended");
                break;
            case 2:
                msg = Localizer.get("order_sended1");
                break;
        }
        Form screen = new Form(Localizer.get("order_sended_title"));
        screen.append(msg);
        screen.addCommand(new Command(backLabel, Command.BACK, 1));
        screen.setCommandListener(this);
        GameController.show(screen);
    }

    private void showFailed() {
        Form screen = new Form(Localizer.get("order_failed_title"));
        screen.append(Localizer.get("order_failed"));
        screen.addCommand(new Command(backLabel, Command.BACK, 1));
        screen.setCommandListener(this);
        GameController.show(screen);
    }

    private void sendOrder(final String number, final String text) {
        Thread sender = new Thread() {

            @Override
            public void run() {

                Form screen = new Form(Localizer.get("order_progress"));
                // The gauge runs from 0 to 60, one step per second of waiting.
                Gauge gauge = new Gauge("", false, 60, 0);
                screen.append(gauge);
                GameController.show(screen);
                SmsSender sms = new SmsSender(number, text);
                sms.send();
                int i = 0;
                // Polls once a second for up to 60 seconds, and stops early when the sender is no
                // longer alive and finished is set; an interrupt also ends the wait.
                while (i++ < 60) {
                    try {
                        synchronized (this) {
                            this.wait(1000L);
                        }
                    } catch (InterruptedException ex) {
                        break;
                    }
                    gauge.setValue(i);
                    if (!sms.isAlive() && sms.finished) {
                        break;
                    }
                }

                // The outcome is read from succeeded even when the 60 seconds ran out.
                if (sms.succeeded) {
                    showSent();
                } else {
                    showFailed();
                }
            }
        };
        sender.start();
    }

    private static boolean isSmsSupported() {
        boolean b = true;
        try {

            // Any exception from the lookup, such as ClassNotFoundException, marks SMS as
            // unsupported.
            java.lang.Class.forName("javax.wireless.messaging.Message");
        } catch (Exception ex) {
            b = false;
        }
        return b;
    }

    public void commandAction(Command c, Displayable d) {
        // Back on any of these screens, including the warning and result screens, returns to the
        // menu.
        if (c.getLabel() == backLabel) {
            owner.showMenu();
        } else if (c.getLabel() == buyLabel) {
            showWarning();
        } else if (c.getLabel() == "OK") {
            sendOrder(smsNumber, smsText);

        } else if (c.getLabel() == sendLabel) {
            // The friend's number and text go with this message only; the buy form keeps its own.
            sendOrder(phoneField.getString().trim(), Localizer.get("sms_text"));
        }
    }
}
