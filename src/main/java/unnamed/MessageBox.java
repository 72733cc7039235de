/*
 * Shows a message form and blocks the calling thread until the user presses OK, then restores the
 * screen that was current before. It also keeps a static text log that the debug constructor can
 * display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MessageBox {

	private static String messageLog = "";
	public Displayable previousDisplayable = null;
	
	public MessageBox(Display display, String title, String text) {
	
		showForm(display, title, text);
		
	}

	/**
	 * With clear true, the text is appended to the log for good and the whole log is shown; with
	 * false, the log plus the text is shown but the text is not stored.
	 */
	public MessageBox(Display display, String text, boolean clear) {
		if (clear) {
			appendLog(text);
			showForm(display, "Debug", messageLog);
		}
		else {
			showForm(display, "Debug", (messageLog + text));
		}
	}
	
	private void showForm(Display display, String title, String text) {
		
		previousDisplayable = display.getCurrent();
		Form p = new Form(title);
		p.append(text);
		final Command okCommand = new Command("OK", Command.OK, 1);
		p.addCommand(okCommand);
		p.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == okCommand) {
					synchronized(MessageBox.this) {
						MessageBox.this.notifyAll();
					}
				}
			}
		});
		display.setCurrent(p);
		// The wait blocks the caller until the form's OK listener calls notifyAll, so callers must
		// not be on the event thread that delivers that OK.
		try {
			synchronized (this) {
				this.wait();
			}
		} catch (Exception e) {}
		
		display.setCurrent(previousDisplayable);
		
	}

	public static void appendLog(String text) {
		// Each entry is preceded by a newline, so the log starts with one.
		messageLog = messageLog + "\n" + text;
	}

}
