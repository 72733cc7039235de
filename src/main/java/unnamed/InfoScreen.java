/*
 * Shows a captioned text body with a return command that goes back to the menu. The five-argument
 * constructor also adds a link command, which passes the "wap" application property to
 * platformRequest.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoScreen extends MenuList implements CommandListener {
  private Command linkCommand = null;

  private GameController app;

  public InfoScreen(GameController app, String caption, String body, String returnLabel) {
    super(caption);
    this.app = app;
    addItem(body);
    setPadding(5, 15, 6);
    attachCommand(new Command(returnLabel, Command.BACK, 1));
  }

  public InfoScreen(GameController app, String caption, String body, String linkLabel,
                    String returnLabel) {
    super(caption);
    this.app = app;
    addItem(body);
    setPadding(5, 15, 6);
    linkCommand = new Command(linkLabel, Command.SCREEN, 2);
    attachCommand(new Command(returnLabel, Command.BACK, 1));
    attachCommand(linkCommand);
  }

  public final void commandAction(Command command, Displayable screen) {
    if (command == linkCommand) {
      try {
        String wap_url;
        try {
          wap_url = app.midlet.getAppProperty("wap");
        } catch (NullPointerException e) {
          wap_url = "";
        }
        // platformRequest returns true when the MIDlet has to exit before the request can be
        // served, so the MIDlet exits in that case. A ConnectionNotFoundException, raised when the
        // platform cannot handle the request, is swallowed and the screen stays open.
        if (app.midlet.platformRequest(wap_url)) {
          app.midlet.exit();
        }
      } catch (ConnectionNotFoundException e) {
      }
    } else {
      // Every command other than the link, including the return command, goes back to the menu.
      app.showMenu();
    }
  }
}
