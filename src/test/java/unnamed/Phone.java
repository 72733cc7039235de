package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game on MicroEmulator's headless phone (130x130 device of stubs/), started once per test JVM. */
final class Phone {
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, SELECT = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

	/** Starts the MIDlet as the phone does and waits for the end of loading. */
	static GameController start() throws Exception {
		if (GameController.getInstance() == null)
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device130/device.xml",
					"gameMIDlet.GameMIDlet"});
		waitUntil(() -> GameController.getInstance() != null && AppLoader.state >= 2);
		return GameController.getInstance();
	}

	/** Starts the MIDlet and answers the sound prompt, up to the main menu. */
	static GameController toMainMenu() throws Exception {
		GameController game = start();
		if (AppLoader.state == 2)
			press(LEFT_SOFT);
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
		waitUntil(() -> !(current() instanceof CustomList) || ((CustomList) current()).state == 1);
		display().keyPressed(key);
		display().keyReleased(key);
	}

	/** Moves the highlight of the current list to the item with this label and selects it. */
	static void choose(String key) throws Exception {
		CustomList list = (CustomList) current();
		String label = Localizer.get(key);
		int i = 0;
		while (i < list.size() && !label.equals(list.getItemText(i))) i++;
		if (i == list.size()) throw new AssertionError("no item " + key);
		while (list.selectedIndex != i) press(list.selectedIndex < i ? DOWN : UP);
		press(LEFT_SOFT);
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
