/*
 * Tests drive the single headless phone through the Phone helpers. Each test starts from the main
 * menu or a game, opens a screen, and presses keys or fires commands. It then checks shared static
 * state such as SettingsStore, Localizer, MainMenu.menuState and Connection.SENT. It ends back on
 * the main menu with the menu ready, so the next test in the same JVM can start from there.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

/** Settings, instructions and about, recommend to a friend by SMS, from the menus. */
public class SettingsAndInfoTest {
	/**
	 * The form, like the lists, must reach state 1 before it accepts keys, so callers can press
	 * right after this returns.
	 */
	static SettingsForm openSettings() throws Exception {
		Phone.choose("settings");
		Phone.waitUntil(() -> Phone.current() instanceof SettingsForm && ((SettingsForm) Phone.current()).state == 1);
		return (SettingsForm) Phone.current();
	}

	/** Back from a screen the menu left: the menu must scroll in again and take keys. */
	static void backTo(int menuState, int key) throws Exception {
		// A key of 0 presses nothing: the caller has already left the screen with a command and
		// only waits for the menu.
		if (key != 0) Phone.press(key);
		GameController game = GameController.getInstance();
		Phone.waitUntil(() -> Phone.current() == game.gameMenu && game.gameMenu.state == 1);
		assertEquals(menuState, MainMenu.menuState);
	}

	@Test
	public void settingsCycleTheSoundLevelAndToggleVibraAndFlip() throws Exception {
		Phone.toMainMenu();
		SettingsForm form = openSettings();
		String[] names = {"off", "min", "mid", "max"};
		int level = SettingsStore.getLevel();
		// Example: if the level starts at 3, i=1 gives (3+1)%4=0, and i=4 gives 3 again, so four
		// presses bring the level back to where it started.
		for (int i = 1; i <= 4; i++) { // wraps from max to off
			Phone.press(Phone.LEFT_SOFT);
			assertEquals((level + i) % 4, SettingsStore.getLevel());
			assertEquals(Localizer.get("sound") + ": " + Localizer.get(names[(level + i) % 4]), form.getItemText(0));
		}
		boolean vibra = SettingsStore.isVibraOn(), flip = GameController.flipEnabled;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(!vibra, SettingsStore.isVibraOn());
		assertEquals(Localizer.get("vibra") + ": " + Localizer.get(vibra ? "off" : "on"), form.getItemText(1));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(!flip, GameController.flipEnabled);
		assertEquals(!flip, SettingsStore.isFlipOn());
		backTo(1, Phone.RIGHT_SOFT);
		// Reopening the form shows that the flip setting was kept, not just relabelled on the old
		// form.
		assertEquals(Localizer.get(flip ? "off" : "on"), openSettings().getItemText(3).split(": ")[1]);
		Phone.press(Phone.UP); // wraps to the flip row: put it back for later tests
		Phone.press(Phone.LEFT_SOFT);
		backTo(1, Phone.RIGHT_SOFT);
	}

	@Test
	public void languageToggleInGameReloadsTheStringsAndRelabelsMenusAndBoard() throws Exception {
		LocalGameTest.open("checkers", "single_game");
		String english = Localizer.get("continue");
		for (String lang : new String[] {"ru", "en"}) {
			LocalGameTest.menu("settings");
			Phone.waitUntil(() -> Phone.current() instanceof SettingsForm);
			// On the in-game settings form, two DOWN presses reach row 2, the language row.
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			SettingsForm before = (SettingsForm) Phone.current();
			Phone.press(Phone.LEFT_SOFT);
			// The toggle shows a new SettingsForm instance, so a different instance signals that
			// the strings were reloaded.
			Phone.waitUntil(() -> Phone.current() instanceof SettingsForm && Phone.current() != before);
			assertEquals(lang, SettingsStore.getLanguage());
			// The first pass switches to Russian, so "continue" differs from its English text; the
			// second pass restores English for the later tests.
			assertEquals(lang.equals("en"), english.equals(Localizer.get("continue")));
			assertEquals(Localizer.get("lang") + ": " + Localizer.get(lang), ((SettingsForm) Phone.current()).getItemText(2));
			assertEquals(Localizer.get("checkers"), Board.topText);
			backTo(8, Phone.RIGHT_SOFT);
			assertEquals(Localizer.get("continue"), GameController.getInstance().gameMenu.getItemText(0));
			Phone.choose("continue");
			LocalGameTest.waitForTurn();
		}
		LocalGameTest.finish();
		backTo(1, Phone.RIGHT_SOFT);
	}

	@Test
	public void instructionsScrollAndAboutOpensTheWapLink() throws Exception {
		Phone.toMainMenu();
		Phone.choose("checkers");
		Phone.choose("instructions");
		Phone.waitUntil(() -> Phone.current() instanceof InfoScreen);
		InfoScreen info = (InfoScreen) Phone.current();
		// The result is discarded; building it runs the row wrapping on a word too long to fit one
		// row.
		new InfoScreen(GameController.getInstance(), "", "HTTP://WAP.EXAMPLE.COM/GAMES/CHECKERS IS OUR SITE", ""); // a word wider than a row
		// '8' and '2' scroll the text by one row; firstVisible goes from 0 to 1 and back.
		Phone.press('8');
		assertEquals(1, info.firstVisible);
		Phone.press('2');
		assertEquals(0, info.firstVisible);
		backTo(3, Phone.RIGHT_SOFT);
		backTo(1, Phone.RIGHT_SOFT);

		String[] url = new String[1];
		// The listener keeps the text of the last message the emulator reports; opening the link
		// from the about screen produces one.
		Message.addListener((level, title, text, e) -> url[0] = text);
		Phone.choose("about");
		Phone.waitUntil(() -> Phone.current() instanceof InfoScreen);
		Phone.press(Phone.LEFT_SOFT);
		String wap = GameController.getInstance().midlet.getAppProperty("wap");
		Phone.waitUntil(() -> wap != null && String.valueOf(url[0]).endsWith(wap));
		backTo(1, Phone.RIGHT_SOFT);
	}

	static void recommend(String phone) throws Exception {
		Phone.toMainMenu();
		Phone.choose("recommend");
		Phone.waitUntil(() -> Phone.current() instanceof SmsOrderForm);
		assertEquals(Localizer.get("sms_sending"), Phone.current().getTitle());
		((TextField) ((Form) Phone.current()).get(1)).setString(phone);
		Phone.command(Localizer.get("send"));
	}

	@Test
	public void recommendSendsTheTextToTheFriendsPhone() throws Exception {
		// Kept to show that recommending leaves the buy order's static number and text unchanged.
		String buyNumber = SmsOrderForm.smsNumber, buyText = SmsOrderForm.smsText;
		recommend("+79001234567");
		Phone.waitUntil(() -> Localizer.get("order_sended_title").equals(Phone.current().getTitle()));
		// The newest entry holds the address at [0] and the message text at [1].
		String[] sms = Connection.SENT.get(Connection.SENT.size() - 1);
		assertEquals("sms://+79001234567", sms[0]);
		assertEquals(Localizer.get("sms_text"), sms[1]);
		assertEquals("the buy order's number", buyNumber, SmsOrderForm.smsNumber);
		assertEquals("the buy order's text", buyText, SmsOrderForm.smsText);
		Phone.command(Localizer.get("back"));
		backTo(1, 0);
	}

	@Test
	public void recommendToAnAddressThePhoneCannotReachFails() throws Exception {
		int sent = Connection.SENT.size();
		// An empty number sends nothing, so the count of SENT must stay the same.
		recommend("");
		Phone.waitUntil(() -> Localizer.get("order_failed_title").equals(Phone.current().getTitle()));
		assertEquals(sent, Connection.SENT.size());
		Phone.command(Localizer.get("back"));
		backTo(1, 0);
	}
}
