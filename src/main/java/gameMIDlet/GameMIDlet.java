package gameMIDlet;

import javax.microedition.midlet.MIDlet;

import unnamed.GameController;

/**
 * The MIDlet the phone loads: it creates the game controller once and ends through exit().
 */
public final class GameMIDlet extends MIDlet {
    private GameController controller = null;

    protected void startApp() {
        // startApp runs again after every resume from pause, so the null check keeps one
        // controller for the whole MIDlet.
        if (controller == null) {
            controller = new GameController(this);
        } // end if
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.shutdown();
        } // end if
    }

    public final void exit() {
        // exit() calls destroyApp itself because notifyDestroyed does not call it.
        destroyApp(true);
        notifyDestroyed();
    }
}
