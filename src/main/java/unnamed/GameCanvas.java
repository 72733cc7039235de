/*
 * Base class for full-screen list-style canvases. setup stores the display, fonts, screen size and
 * key codes in static fields shared by every instance, while each instance holds a title, a list
 * of String and Image items and two command slots. Key presses are turned into calls to the
 * abstract handleKey and onCommand, and each change to the title, items or commands calls the
 * abstract redraw. Until setup runs, the screen size and key codes keep their defaults: 128 by
 * 160, soft keys -6 and -7, fire -5.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas {

  public static int leftSoftKey = -6;
  public static int rightSoftKey = -7;
  public static int fireKey = -5;
  public static int screenWidth = 128;
  public static int screenHeight = 160;

  public static int titleFontHeight;
  public static int textFontHeight;
  public static int commandFontHeight;

  public static int overlayX = 4;
  public static int overlayY = 4;

  public static int overlayState;
  public static int overlayFrame;

  public String title;

  public int titleSpace;

  public int rowHeight;
  public int softKeyHeight;

  public int leftLabelWidth;

  public int rightLabelWidth;
  public int titleX;

  public int firstVisible;

  public int pageRows;

  public static SpriteSheet overlay = null;
  public static Display display = null;

  public static BitmapFont titleFont = null;
  public static BitmapFont textFont = null;
  public static BitmapFont smallFont = null;
  public static BitmapFont focusFont = null;
  public static BitmapFont commandFont = null;

  public Image buffer = null;

  public Vector items;

  public Command secondaryCommand;
  public Command primaryCommand;

  /**
   * Creates an offscreen image only when the device does not double-buffer itself, sized from the
   * static screen size in effect at construction. setHeading then calls redraw, which a subclass
   * implements, before any subclass constructor body has run.
   */
  public GameCanvas(String title) {
    setFullScreenMode(true);
    secondaryCommand = null;
    primaryCommand = null;
    items = new Vector();
    firstVisible = 0;
    if (!isDoubleBuffered()) {
      buffer = Image.createImage(screenWidth, screenHeight);
    }
    setHeading(title);
  }

  /**
   * Font heights are cached here from baseHeight, so a font field reassigned later without calling
   * setup keeps the height recorded here.
   */
  public static void setup(Display display, BitmapFont titleFont, BitmapFont textFont,
                           BitmapFont smallFont, BitmapFont focusFont, BitmapFont commandFont,
                           int screenWidth, int screenHeight, int leftSoftKey, int rightSoftKey, int fireKey) {
    GameCanvas.display = display;
    GameCanvas.titleFont = titleFont;
    GameCanvas.textFont = textFont;
    GameCanvas.smallFont = smallFont;
    GameCanvas.focusFont = focusFont;
    GameCanvas.commandFont = commandFont;
    GameCanvas.screenWidth = screenWidth;
    GameCanvas.screenHeight = screenHeight;
    GameCanvas.leftSoftKey = leftSoftKey;
    GameCanvas.rightSoftKey = rightSoftKey;
    GameCanvas.fireKey = fireKey;

    titleFontHeight = titleFont.baseHeight();
    textFontHeight = textFont.baseHeight();
    commandFontHeight = commandFont.baseHeight();
  }

  public synchronized void keyPressed(int keyCode) {
    // The left soft key and the fire key both run the secondary command, and the right soft key
    // runs the primary; onCommand receives null when that slot is empty.
    if (keyCode == leftSoftKey || keyCode == fireKey) {
      onCommand(secondaryCommand, this);
      return;
    }
    if (keyCode == rightSoftKey) {
      onCommand(primaryCommand, this);
      return;
    }
    // Digits 2, 4, 6 and 8 map to handleKey codes 1, 2, 5 and 6 (up, left, right, down), the same
    // codes the matching game actions give; 5 and FIRE call onCommand(null, null).
    switch (keyCode) {
      case '2':
        handleKey(1);
        return;
      case '4':
        handleKey(2);
        return;
      case '5':
        onCommand(null, null);
        return;
      case '6':
        handleKey(5);
        return;
      case '8':
        handleKey(6);
        return;
      default:
        try {
          // getGameAction throws IllegalArgumentException for a code that is not a valid key, so
          // such codes are ignored; other game actions have no effect.
          switch (getGameAction(keyCode)) {
            case UP:
              handleKey(1);
              break;
            case DOWN:
              handleKey(6);
              break;
            case LEFT:
              handleKey(2);
              break;
            case RIGHT:
              handleKey(5);
              break;
            case FIRE:
              onCommand(null, null);
              break;
          }
        } catch (IllegalArgumentException e) {
        }
    }
  }

  /**
   * A held key repeats the same handling as a fresh press.
   */
  public final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  /**
   * A STOP command always takes the primary slot, replacing whatever was there. Other commands
   * fill the primary slot first, then the secondary, and are not stored when both are taken.
   */
  public void attachCommand(Command command) {
    if (command.getCommandType() == Command.STOP) {
      primaryCommand = command;
      redraw();
      return;
    }
    if (primaryCommand == null) {
      primaryCommand = command;
    } else if (secondaryCommand == null) {
      secondaryCommand = command;
    }
    redraw();
  }

  /**
   * Compares by reference, so only the same Command object is removed; a command in neither slot
   * leaves both unchanged but still triggers redraw.
   */
  public final void detachCommand(Command command) {
    if (primaryCommand == command) {
      primaryCommand = null;
    } else if (secondaryCommand == command) {
      secondaryCommand = null;
    }
    redraw();
  }

  /**
   * Classifies by substring of the fully qualified class name: 1 for a name containing Image, 0
   * for String, -1 otherwise. An index out of range makes elementAt throw.
   */
  public int itemType(int index) {
    Object object = items.elementAt(index);
    String type = object.getClass().getName();
    if (type.indexOf("Image") >= 0) {
      return 1;
    }
    if (type.indexOf("String") >= 0) {
      return 0;
    }
    return -1;
  }

  /**
   * A null title keeps the previous heading but still redraws.
   */
  public final void setHeading(String title) {
    if (title != null) {
      this.title = title;
    }
    redraw();
  }

  /**
   * Objects whose class name contains neither Image nor String are silently skipped; a null object
   * throws NullPointerException from getClass.
   */
  public void addItem(Object object) {
    String type = object.getClass().getName();
    if (type.indexOf("Image") >= 0 || type.indexOf("String") >= 0) {
      items.addElement(object);
      redraw();
    }
  }

  /**
   * Out-of-range indexes are ignored without a redraw.
   */
  public final void removeItem(int index) {
    if (index >= 0 && index < items.size()) {
      items.removeElementAt(index);
      redraw();
    }
  }

  /**
   * Sets the shared overlay sprite drawn over every list at (x, y) and selects its state and frame
   * straight away.
   */
  public static void setOverlay(SpriteSheet sprite, int state, int frame, int x, int y) {
    overlay = sprite;
    overlayX = x;
    overlayY = y;
    overlayState = state;
    overlayFrame = frame;
    overlay.setState(overlayState);
    overlay.setFrame(overlayFrame);
  }

  /**
   * Drops the shared overlay and asks the VM to collect garbage, a request the VM may ignore.
   */
  public static void clearOverlay() {
    overlay = null;
    System.gc();
  }

  /**
   * From keyPressed it receives 1 for up, 2 for left, 5 for right and 6 for down.
   */
  public abstract void handleKey(int key);

  public abstract void commandAction(Command command, Displayable screen);

  public abstract void redraw();

  /**
   * Called with (null, null) for the 5 key and FIRE, and with the slot command, possibly null, for
   * the soft keys.
   */
  public abstract void onCommand(Command command, Displayable screen);
}
