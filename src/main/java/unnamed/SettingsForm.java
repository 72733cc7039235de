/*
 * Shows the settings list for sound level, vibration, language and board flip, and changes one
 * setting each time a row is selected. Each row's text is a label fetched once from Localizer plus
 * the current value, and the index-based setters rewrite one row in place. Sound and language are
 * stored here through SettingsStore, while vibration and flip are passed to
 * GameController.applyOption.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SettingsForm extends CustomList implements CommandListener {
    private GameController owner;
	private String soundLabel;
	private String vibraLabel;
	private String langLabel;
	private String flipLabel;
    
    /**
     * Rows are added in the order sound, vibra, lang, flip. The setItem indices and the
     * commandAction switch depend on that order. The vibra row shows SettingsStore.isVibraOn() and
     * the flip row shows isFlipOn().
     */
    public SettingsForm(GameController owner) {
        super(Localizer.get("settings"));
        this.owner = owner;
        
        String sound = this.soundName(SettingsStore.getLevel());
        this.soundLabel = Localizer.get("sound");
        this.appendTypedItem(this.soundLabel + ": " + sound, 2);
        String vibra = SettingsForm.onOff(SettingsStore.isVibraOn());
        this.vibraLabel = Localizer.get("vibra");
        this.appendTypedItem(this.vibraLabel + ": " + vibra, 2);
        String lang = Localizer.get(SettingsStore.getLanguage());
        this.langLabel = Localizer.get("lang");
        this.appendTypedItem(this.langLabel + ": " + lang, 1);
        String flip = SettingsForm.onOff(SettingsStore.isFlipOn());
        this.flipLabel = Localizer.get("flip");
        this.appendTypedItem(this.flipLabel + ": " + flip, 2);
        this.setTopOffset(15);
        this.setScrollPos(-1);
        this.attachCommand(new Command(Localizer.get("back"), Command.BACK, 2));
        this.attachCommand(new Command(Localizer.get("select"), Command.SCREEN, 1));
        // While a game is running, the status line of the board buffer shows the select and back
        // labels.
        if (GameController.running) {
            BoardCanvas.drawInfo(Localizer.get("select"),Localizer.get("back"));
        }
    }

    private static String onOff(boolean val) {
        return (val ? Localizer.get("on") : Localizer.get("off"));
    }

    /**
     * Levels outside 0 to 3 give an empty value text.
     */
    private static String soundName(int val) {
        switch (val) {
            case 0:
                return Localizer.get("off");
            case 1:
                return Localizer.get("min");
            case 2:
                return Localizer.get("mid");
            case 3:
                return Localizer.get("max");
            default:
                return "";
        }
    }

    private void updateSound(int level) {
    	String lab = this.soundLabel + ": " + SettingsForm.soundName(level);
        this.setItem(0, lab);
    }

    public void setVibrationOption(boolean on) {
    	String lab = this.vibraLabel + ": " + SettingsForm.onOff(on);
        this.setItem(1, lab);
    }

    private void updateLang(String lang) {
    	String lab = this.langLabel + ": " + Localizer.get(lang);
        this.setItem(2, lab);
    }

    public void setFlipOption(boolean on) {
    	String lab = this.flipLabel + ": " + SettingsForm.onOff(on);
        this.setItem(3, lab);
    }

    private static String toggleLang(String current) {
        // Any value other than "en" switches to "en", and the choice is saved at once.
        String next = current.equals("en") ? "ru" : "en";
        SettingsStore.setLanguage(next);
        return next;
    }

    public void commandAction(Command c, Displayable d) {
        // Only the select commands act on the highlighted row; any other command returns to the
        // menu and skips the repaint.
        if (c == List.SELECT_COMMAND || c == this.secondaryCommand) {
            switch (super.selectedIndex) {
                case 0:
                {
                	int level = SettingsStore.getLevel();
                	// modeFor gives the level that follows the stored one. Level 0 stops all
                	// playback; any other level calls playTone.
                	level = MediaManager.modeFor(level);
                    SettingsStore.setLevel(level);
                    this.updateSound(level);
                    if (level == 0) {
                        MediaManager.stopAll();
                        break;
                    }
                    MediaManager.playTone();
                    break;
                }
                case 1:
                {
                	boolean vibra = SettingsStore.isVibraOn();
                    // The new value goes to the owner rather than being stored here, and this
                    // method does not change the row text.
                    this.owner.applyOption(this.vibraLabel, !vibra);
                    break;
                }
                case 2:
                {
                	String prev = SettingsStore.getLanguage();
                	String next = SettingsForm.toggleLang(prev);
                    // Strings are reloaded before any label is rebuilt, so the board title, the
                    // side labels and the value in this row all come out in the new language.
                    Localizer.load(owner, next);
                    if (GameController.running) {
                        Board.setTitle(GameController.gameType == 1 ? Localizer.get("checkers") : Localizer.get("corners"));
                        owner.game.updateLeftLabel();
                        owner.game.updateRightLabel();
                        // The list background is refreshed from getBuffer, which redraws the board
                        // with the new labels.
                        super.setBackground(BoardCanvas.getBuffer());
                    }
                    this.updateLang(next);
                    // Menus are rebuilt after the settings are shown again: the continue menu
                    // during a game, the main menu otherwise.
                    owner.showSettings();
                    if (GameController.running) {
                        owner.gameMenu.buildContinueMenu();
                        break;
                    }
                    owner.gameMenu.buildMainMenu();
                    break;
                }
                case 3:
                {
                	boolean flip = SettingsStore.isFlipOn();
                    this.owner.applyOption(this.flipLabel, !flip);
                    break;
                }
            }
        } else {
            this.owner.showMenu();
            return;
        }
        this.repaint();
    }
}
