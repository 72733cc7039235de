/*
 * Handles the nickname form: Cancel returns to the menu. OK runs on a worker thread, since
 * MessageBox blocks; it rejects an empty or invalid name, otherwise sets the upper-cased chat
 * nickname, saves the name to record 1 (ignoring save failures) and continues the Bluetooth action
 * with onMenuAction(7).
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

public final class NickCommandListener implements CommandListener {
	
	private final Command cancelCommand;
	private final Command okCommand;
	
	public NickCommandListener(Command cancelCommand, Command okCommand) {
		this.cancelCommand = cancelCommand;
		this.okCommand = okCommand;
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			GameController.getInstance().showMenu();
		}
		else if (c == okCommand) {
			Thread t = new Thread() {
				public void run() {
					if (LoginForm.getNameField().size() == 0) {
						new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badlogin"));
						return;
					}
					
					if (!LoginForm.isValidName(LoginForm.getNameField().getString())) {
						new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badname"));
						return;
					}
					
					// Upper-casing matches MainMenu, which upper-cases the loaded record, while
					// record 1 keeps the name as typed.
					ChatConnection.nickname = LoginForm.getNameField().getString().toUpperCase();
					try {
						LoginForm.saveName();
					} catch (RecordStoreException rse) {
						
					} catch (IOException ioe ) {
						
					}
					GameController.getInstance().onMenuAction(7);
				}
			};
			t.start();
		}
	}

}
