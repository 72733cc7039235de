/*
 * Full-screen canvas that shows a caption over a progress bar drawn from a shared sprite sheet.
 * The static setup must run before any instance is built, because the constructor derives the step
 * size from the static bar width. startTimer starts a thread that advances the bar every two
 * seconds until the given duration has passed, then calls listener.onConnectFailed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Canvas used to display a state screen with a progress bar.
 */
public final class ProgressCanvas extends Canvas implements Runnable
{
	/** Dimensions of screen. **/
	private static int screenWidth, screenHeight;
	/** Notified when the waiting time has elapsed. **/
	public GameController listener = null;

	private String caption;
	private static BitmapFont captionFont = null;

	// Sprite Sheet displaying progress bar.
	public static SpriteSheet progressBar = null;
	private static int barX, barY;
	private static int barWidth, barInset;
	private int steps;
	private int progress;
	private int stepWidth;
	private int duration, elapsed;

	private static int padding;
	private static int textHeight;

	public ProgressCanvas(String status) {
		super();
		setFullScreenMode(true);
		caption = status;
		progress = 0;
		steps = 20;
		// For example, a frame 100 wide with padding 5 gives barWidth 90 and stepWidth 90 / 20 =
		// 4. Without setup, barWidth is 0 and the bar never grows.
		stepWidth = barWidth / steps;
	}

	public static void setup(int width, int height, int y,
			BitmapFont font, SpriteSheet bar, int barAnim, int barFrame,
			int barPadding, int insetY){
		screenWidth = width;
		screenHeight = height;
		padding = barPadding;
		barInset = insetY;
		captionFont = font;
		progressBar = bar;
		progressBar.setFrame(barFrame);
		progressBar.setState(barAnim);
		textHeight = captionFont.stringHeight("A");

		// The fill may cover only the frame width minus the padding on both sides.
		barWidth = progressBar.frameWidth - 2*padding;
		barX = Codec.center(screenWidth, progressBar.frameWidth);
		barY = y ;
	}

	/** Handles keypresses
	**/
	public final synchronized void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_STAR: {
				Thread debugInfo = new Thread() {
					public final void run() {
						// Show internal state data.
						StringBuffer x = new StringBuffer();
						x.append("gameState = ").append(GameController.getPhase()).append('\n');
						x.append("userState = ").append(GameController.getSubPhase()).append('\n');
						new MessageBox(GameController.getDisplay(), x.toString(), false);
					}
				};
				debugInfo.start();
		}
		break;
		case Canvas.KEY_NUM0:
			return;
		default:
		}
	}

	public final void advance() {
		// Move progress bar.
		progress += stepWidth;
		// With a step of 4 and a width of 90, the bar reaches 88, then 92 exceeds 90 and it
		// restarts at 0.
		if(progress>barWidth) { progress = 0; }
		repaint();
	}

	public final void startTimer(int timeToConnect) {
		elapsed = 0;
		duration = timeToConnect;
		new Thread(this).start();
	}

	public final void run() {
		while(elapsed<duration) {
			advance();
			// Monitor for timeout.
			try {
				synchronized(this) {
					// A notify on this canvas ends the wait early, but elapsed still grows by
					// 2000. A duration of 10000 therefore gives five advances before the listener
					// is called.
					wait(2000);
				}
			} catch(Exception _xx) { }
			elapsed +=2000;
		}
		if(listener!=null) { listener.onConnectFailed(); }
	}

	/** Renders the caption and the progress bar.**/
	public final void paint(Graphics g) {
		// Black coat.
		g.setColor(0x000000);
		g.fillRect(0,0, screenWidth, screenHeight);
		// Print caption.
		captionFont.drawString(g, barX, barY, caption);
		// Progress bar.
		progressBar.draw(g, barX, barY+4+textHeight);
		g.setColor(0xa20400);
		// The fill starts inside the left padding, is progress pixels wide, and is inset by
		// barInset at the top and bottom of the frame.
		g.fillRect(barX+padding, barY+4+textHeight+barInset, progress, progressBar.frameHeight-(barInset*2));
	}

}
