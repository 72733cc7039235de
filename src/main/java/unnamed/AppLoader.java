/*
 * Runs the startup sequence on its own thread as a state machine driven by the static state field.
 * It shows a splash, loads assets and builds the shared screens while raising Assets.loadStep, and
 * may show a confirmation screen. It then shows the splash again with a tone for two seconds
 * before opening the menu. State 2 only yields, so other code must move state on from there; the
 * loop ends at 6.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class AppLoader implements Runnable {
	/**
	 * Volatile so that a state written by another thread is seen by the polling loop below.
	 */
	public static volatile int state = 0;
	private GameController app = null;

	public AppLoader(GameController controller) {
	  this.app = controller;
	  (new Thread(this)).start();
	}

	public final void run() {
	  long startTime = 0L;
	  SplashCanvas splash = null;
	  Display display = GameController.getDisplay();

	  while(state != 6) {
		 switch (state) {
			case 0:
			 splash = new SplashCanvas();
			 display.setCurrent(splash);
			 splash.begin();
			 state = 1; // go to init
			 break;
			case 1:
			 Assets.init();
			 GameCanvas.setup(display, Assets.font(0), Assets.font(1), Assets.font(2), Assets.font(1), Assets.font(0), 130, 130, -1, -4, -26);
			 Assets.loadStep = 30;
			 CustomList.setTheme(Assets.image(1), Assets.loadSheet(1));
			 Assets.loadStep = 35;
			 ProgressCanvas.setup(130, 130, 50, Assets.font(1), Assets.loadSheet(1), 1, 0, 6, 3);
			 Assets.loadStep = 40;
			 MessageListScreen.open();
			 Assets.loadStep = 80;
			 app.gameMenu = new MainMenu(app);
			 Assets.loadStep = 95;
			 // A stored level other than zero puts up the confirmation screen, and this thread
			 // then idles in state 2.
			 if (SettingsStore.getLevel() != 0) {
				ConfirmScreen confirm = new ConfirmScreen(0, app);
				Assets.loadStep = 100;
				confirm.startAnimation();
				display.setCurrent(confirm);
				confirm.serviceRepaints();
				state = 2; // bg wait loop
			 } else {
				state = 3; // splash screen start
			 }
			 break;
			case 2:
			 Thread.yield();
			 break;
			case 3:
			 display.setCurrent(splash);
			 splash.advance();
			 MediaManager.playTone();
			 startTime = System.currentTimeMillis();
			 state = 4; // sleep before play
			 break;
			case 4:
			 // Case 4 waits until more than 2000 ms have passed since the tone.
			 if (System.currentTimeMillis() - startTime > 2000L) {
				state = 5; // play
			 }

			 Thread.yield();
			 break;
			case 5:
			 app.showMenu();
			 SplashCanvas.launchGame();
			 splash = null;
			 state = 6; // exit
		 }

	  }

	}
}
