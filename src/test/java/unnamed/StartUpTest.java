package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and exit, from the MIDlet the phone loads. */
public class StartUpTest {
	@Test
	public void startsThroughLoadingAndSoundPromptToTheMainMenuAndExits() throws Exception {
		GameController game = Phone.start();
		// Expects the prompt to still be showing, as it is on the first start in this JVM.
		Phone.waitUntil(() -> AppLoader.state == 2 && Phone.current() instanceof ConfirmScreen);
		// loadStep reaches 100 when loading ends.
		assertEquals(100, Assets.loadStep);
		Phone.press(Phone.RIGHT_SOFT); // no: sound off, and the next start skips the prompt
		Phone.waitUntil(() -> Phone.current() == game.gameMenu);
		assertEquals(0, SettingsStore.getLevel());
		String[] items = {"checkers", "corners", "settings", "recommend", "about"};
		assertEquals(items.length, game.gameMenu.size());
		for (int i = 0; i < items.length; i++)
			assertEquals(Localizer.get(items[i]), game.gameMenu.getItemText(i));

		Phone.press(Phone.RIGHT_SOFT); // exit asks first; no returns to the menu
		Phone.waitUntil(() -> Phone.current() instanceof ConfirmScreen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil(() -> Phone.current() == game.gameMenu);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil(() -> Phone.current() instanceof ConfirmScreen);
		Phone.press(Phone.LEFT_SOFT); // yes ends the MIDlet
		// Ending the MIDlet releases the fonts, so font(0) becoming null marks the exit.
		Phone.waitUntil(() -> Assets.font(0) == null);
	}
}
