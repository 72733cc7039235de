/*
 * Shows the names of found devices in upper case, with a parallel vector of addresses matched by
 * list index. Choosing an entry shows a progress screen from a helper thread while the connect
 * call blocks the calling thread. On success it sets screen mode 4 and starts the game. On failure
 * it shows the error and returns to this list. Any other command goes back to the menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class DeviceSelectScreen extends CustomList implements CommandListener {
	private GameController app;
	private Command selectCommand = new Command(Localizer.get("select"), Command.SCREEN, 1);
	/**
	 * Same order as the names passed in, so list index i connects to element i.
	 */
	private Vector addresses;

	public DeviceSelectScreen(GameController controller, Vector names, Vector addresses) {
	super(Localizer.get("dev_sel"));
	this.app = controller;
	this.addresses = addresses;
	super.clearItems();

	for(int i = 0; i < names.size(); ++i) {
		super.appendItem(((String)names.elementAt(i)).toUpperCase());
	}

	super.setScrollPos(-1);
	super.setTopOffset(10);
	super.attachCommand(new Command(Localizer.get("back"), Command.BACK, 1));
	super.attachCommand(this.selectCommand);
	}

	private void connect(int index) {
	(new Thread() {
		public final void run() {
		ProgressCanvas progress;
		GameController.show(progress = new ProgressCanvas(Localizer.get("connect")));
		progress.startTimer(40000);
		}
	}).start();

	try {
		this.app.connection.connect((String)this.addresses.elementAt(index));
	} catch (Exception e) {
		new MessageBox(GameController.getDisplay(), Localizer.get("err_conn") + "\n" + e.toString(), false);
		// Redisplays this list after the error so the user can pick another device.
		this.app.showScreen(this);
		return;
	}

	GameController.screenMode = 4;
	this.app.startGame(null);
	}

	public final void commandAction(Command command, Displayable displayable) {
	if (command == this.selectCommand || command == List.SELECT_COMMAND) {
		this.connect(super.selectedIndex);
	} else {
		this.app.showMenu();
	}

	}
}
