package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Class to load a sprite sheet as a single image and draw it one frame at a time,
 ** with columns selecting the frame and rows selecting the state.
 **/
public final class SpriteSheet {
	/** Width of individual frames **/
	public int frameWidth;
	/** Height of individual frames **/
	public int frameHeight;
	/** Number of columns **/
	public int columns;
	/** Number of rows **/
	public int rows;
	/** Index of current image inside sheet. **/
	public int frameIndex;
	/** Index for the row of the current state. **/
	public int stateIndex;
	private Image image = null;

	public SpriteSheet(String filename, int numColumns, int numRows) {
		try {
			image = Assets.loadSprite(filename);
		} catch(IOException _x) { }
		layout(numColumns, numRows);
	}

	private SpriteSheet(Image spritesheet, int numColumns, int numRows) {
		image = spritesheet;
		layout(numColumns, numRows);
	}

	private void layout(int numColumns, int numRows) {
		columns = numColumns;
		rows = numRows;
		// Frame size is the image size divided evenly by the grid; any remainder pixels on the
		// right or bottom are never drawn. A failed load leaves image null and this throws.
		frameWidth = image.getWidth() / numColumns;
		frameHeight = image.getHeight() / numRows;
		resetFrame();
		// Always state 0, so rows must be at least 1 or the constructor throws.
		setState(0);
	}

	public final SpriteSheet copy() {
		// Shares the same Image and resets frame and state to 0 in the copy.
		return new SpriteSheet(image, columns, rows);
	}

	private void resetFrame() {
		frameIndex = 0;
	}

	public final void setFrame(int index) throws NumberFormatException {
		// Valid range is 0 to columns-1; anything else throws instead of clamping.
		if(index >= 0 && index <= columns-1)
			frameIndex = index;
		else
			throw new NumberFormatException("Image number out of range: " + index);
	}

	public final void setState(int newState) throws NumberFormatException {
		if(newState >= 0 && newState <= rows-1) {
			stateIndex = newState;
		} else {
			throw new NumberFormatException("State number out of range: " + newState);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		g.clipRect(x, y, frameWidth, frameHeight);
		// Shifts the whole sheet left and up so the chosen cell lands at (x, y). For example,
		// frame 2 of 20-pixel frames draws the sheet at x-40.
		g.drawImage(image, x-(frameWidth*frameIndex), y-(frameHeight*stateIndex), Graphics.TOP|Graphics.LEFT);
		// Resets the clip to a fixed 130x130 area, not the previous clip.
		g.setClip(0,0, 130, 130);
	}
}
