/*
 * Shows a text popup centred on the 130 × 130 screen, drawn into an off-screen image with a
 * three-pixel border. tick moves it through its states: 1 opens a square clip 8 pixels per tick, 2
 * shows it fully, 3 shrinks the clip while marking the board squares under it for redraw, and 4
 * means hidden. paint draws according to the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageToast {
	private static boolean autoClose;
	/**
	 * Starts hidden until show is called.
	 */
	private static int state = 4;
	private static int timer = 0;
	private static int offset = 0;
	private static int originX = 0;
	private static int originY = 0;
	private static int width = 0;
	private static int height = 0;
	private static Image image = null;

	private MessageToast() {
	}

	public static void show(String text, boolean closeAutomatically) {
	autoClose = closeAutomatically;
	// With the post-decrement test in tick, an auto-closing toast starts closing on the eleventh
	// tick spent in state 2.
	timer = 10;
	state = 0;
	BitmapFont font = Assets.font(0);
	// A 6-pixel margin on each side of the text.
	width = font.stringWidth(text) + 6 + 6;
	height = font.stringHeight(text) + 6 + 6;
	originX = Codec.center(130, width);
	originY = Codec.center(130, height);
	image = Image.createImage(width, height);
	Graphics graphics;
	(graphics = image.getGraphics()).setColor(15132390);
	graphics.fillRect(0, 0, width, height);
	graphics.setClip(0, 0, width, height);
	font.drawString(graphics, 6, 6, text);
	graphics.setClip(0, 0, width, height);
	graphics.setColor(13310490);

	for(int i = 0; i < 3; ++i) {
		// Three nested one-pixel rectangles form a border three pixels thick inside the image
		// edge.
		graphics.drawRect(i, i, width - 1 - i * 2, height - 1 - i * 2);
	}

	offset = 0;
	state = 1;
	}

	/**
	 * Has an effect only while fully shown. The clip restarts from half the larger dimension so
	 * the shrink begins fully open.
	 */
	public static void beginClose() {
	if (state == 2) {
		if (width > height) {
		offset = width / 2;
		} else {
		offset = height / 2;
		}

		state = 3;
	}
	}

	public static void tick() {
	switch(state) {
	case 1:
		// Example: for a 60 × 20 toast, the offset goes 8, 16, 24, 32, so it is fully open after
		// four ticks once it reaches 30.
		offset += 8;
		if (width > height) {
		if (offset >= width / 2) {
			state = 2;
		}
		} else if (offset >= height / 2) {
		state = 2;
		}
		break;
	case 2:
		if (autoClose && timer-- <= 0) {
		beginClose();
		}
		break;
	case 3:
		offset -= 8;
		int x = originX;

		// mark every board square under the toast for redrawing
		while(true) {
		// The area is scanned in 12-pixel steps with a 12-pixel margin past the right and bottom
		// edges, so squares under those edges are marked as well.
		if (x >= originX + width + 12) {
			if (offset <= 0) {
			state = 4;
			image = null;
			BoardCanvas.reset();
			}
			break;
		}

		for(int y = originY; y < originY + height + 12; y += 12) {
			Board.addDirtySquare(Board.columnFromX(x), Board.rowFromY(y), false);
		}

		x += 12;
		}
	}

	}

	public static int getState() {
	return state;
	}

	public static void paint(Graphics graphics) {
	switch(state) {
	case 1:
	case 3:
		// The clip is a square of side 2 × offset centred on the toast, which gives the opening
		// and closing effect.
		graphics.setClip(originX + width / 2 - offset, originY + height / 2 - offset, 2 * offset, 2 * offset);
		graphics.drawImage(image, originX, originY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 130, 130);
		break;
	case 2:
		graphics.setClip(0, 0, 130, 130);
		graphics.drawImage(image, originX, originY, Graphics.TOP | Graphics.LEFT);
	}

	}
}
