/*
 * Builds a confirmation list that holds one item, with its text picked by the mode (0 sound, 1
 * exit, 2 finish game), and two commands. commandAction then acts according to that mode: it
 * changes the sound setting, exits or returns to the menu, or ends or resumes the game.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmScreen extends CustomList implements CommandListener {
	private GameController mGame;
	private int mMode;

	public ConfirmScreen(int mode, GameController game) {
		super(null);

		mGame = game;

		mMode = mode;

		/* 0 - sound, 1 - exit, 2 - finish game */
		switch(mMode) {
		case 0:
			setTopOffset(55);
			appendTypedItem(Localizer.get("enable_sound"), 1);
			break;

		case 1:
			setTopOffset(55);
			appendTypedItem(Localizer.get("exit_conf"), 1);
			break;

		case 2:
			setTopOffset(55);
			// A link type of 4 shows the adjourn text; any other link type shows the finish text.
			if (game.connection.linkType() == 4)
				appendTypedItem(Localizer.get("adjourn_conf"), 1);
			else appendTypedItem(Localizer.get("finish_conf"), 1);
			break;
		}

		attachCommand(new Command(Localizer.get("no"), Command.BACK, 2));
		attachCommand(new Command(Localizer.get("yes"), Command.OK, 1));

		// While a game is running, the same two labels are also passed to BoardCanvas.
		if (GameController.running)
			BoardCanvas.drawInfo(Localizer.get("yes"),
				Localizer.get("no")
			);
	}

	public final void commandAction(Command c, Displayable d) {
		switch(mMode) {
		case 0:
			if (c == secondaryCommand) {
				SettingsStore.enableSound();

				// Both branches set AppLoader.state to 3 once the setting has been updated.
				AppLoader.state = 3;
			} else
			if (c == primaryCommand) {
				SettingsStore.setLevel(0);

				AppLoader.state = 3;
			}
			break;

		case 1:
			if (c == secondaryCommand) {
				mGame.midlet.exit();
			} else
			if (c == primaryCommand) {
				mGame.showMenu();
			}
			break;

		case 2:
			if (c == secondaryCommand) {
				// The game controller is sent a one-byte message whose value is 19.
				byte[] command = new byte[1];
				command[0] = 19;

				if (mGame != null)
					mGame.onCommand(command);
			} else
			if (c == primaryCommand) {
				mGame.gameMenu.startScroll();

				mGame.resumeGame();
			}
			break;
		}
	}
}
