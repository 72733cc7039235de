package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The game on MicroEmulator's headless phone (130x130 device of stubs/), started once per test JVM. */
final class Phone {
	/**
	 * Key codes passed to display().keyPressed; the tests also pass plain characters such as '8',
	 * which arrive as their char codes.
	 */
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, SELECT = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

	/** Starts the MIDlet as the phone does and waits for the end of loading. */
	static GameController start() throws Exception {
		// The GameController instance outlives each test, so only the first call in a JVM launches
		// the emulator and later calls just wait.
		if (GameController.getInstance() == null)
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device130/device.xml",
					"gameMIDlet.GameMIDlet", "--propertiesjad", "src/main/jad/MANIFEST.MF"});
		// State 2 is reached when loading ends; later tests find it higher, so this checks >=
		// rather than ==.
		waitUntil(() -> GameController.getInstance() != null && AppLoader.state >= 2);
		return GameController.getInstance();
	}

	/** Starts the MIDlet and answers the sound prompt, up to the main menu. */
	static GameController toMainMenu() throws Exception {
		GameController game = start();
		// Either the sound prompt is showing, or an earlier start already got past it.
		waitUntil(() -> AppLoader.state > 2 || current() instanceof ConfirmScreen);
		// Still at state 2 means the prompt is up; the left soft key answers yes.
		if (AppLoader.state == 2)
			press(LEFT_SOFT);
		// State 6 with the menu current is the main menu ready for input.
		waitUntil(() -> AppLoader.state == 6 && current() == game.gameMenu);
		return game;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return GameController.getDisplay().getCurrent();
	}

	/** Presses a key once the current list has scrolled in, as lists take keys only then. */
	static void press(int key) throws InterruptedException {
		// A screen that is not a CustomList takes the key at once.
		waitUntil(() -> !(current() instanceof CustomList) || ((CustomList) current()).state == 1);
		display().keyPressed(key);
		display().keyReleased(key);
		// The caller can read the screen's state right after this, because the key has been
		// handled by then.
		settle();
	}

	/** Fires the command with this label of the current screen, as its soft key does. */
	static void command(String label) throws InterruptedException {
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				// The command goes to the current screen, as its soft key would send it.
				display().commandAction(c, current());
				settle();
				return;
			}
		}
		// Fails the test when the current screen has no command with this label.
		throw new AssertionError("no command " + label);
	}

	/** Answers a MessageBox with OK; it waits on its own thread, so OK is repeated until the box is gone. */
	static void ok() throws InterruptedException {
		Displayable box = current();
		// Up to 100 tries 100 ms apart, about 10 s; if the box is still there after that, it
		// returns without failing.
		for (int i = 0; i < 100 && current() == box; i++) {
			command("OK");
			Thread.sleep(100);
		}
	}

	/** Waits until the phone has handled the events queued so far. */
	static void settle() throws InterruptedException {
		// A one-element array, because the lambda can only capture an effectively final variable.
		boolean[] done = new boolean[1];
		// callSerially runs after the events queued before it, so the flag marks that the queue
		// has drained up to here.
		GameController.getDisplay().callSerially(() -> done[0] = true);
		waitUntil(() -> done[0]);
	}

	/** Waits for the list holding the item with this label, moves the highlight there and selects it. */
	static void choose(String key) throws Exception {
		// The key is looked up in the current language, so this also works after the language
		// changes.
		String label = Localizer.get(key);
		waitUntil(() -> index(label) >= 0);
		CustomList list = (CustomList) current();
		int i = index(label);
		while (list.selectedIndex != i) press(list.selectedIndex < i ? DOWN : UP);
		press(LEFT_SOFT);
	}

	private static int index(String label) {
		// A list that is still scrolling in counts as not found, so choose keeps waiting.
		if (!(current() instanceof CustomList) || ((CustomList) current()).state != 1) return -1;
		CustomList list = (CustomList) current();
		for (int i = 0; i < list.size(); i++)
			if (label.equals(list.getItemText(i))) return i;
		return -1;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
