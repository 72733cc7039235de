/*
 * Draws and measures text using up to four glyph sheets. Each character comes from the first sheet
 * that contains it, and sheet 0 is used when none does. drawString treats '*' and '#' as markers
 * that are not drawn: they toggle a static highlight flag that paints a background box behind each
 * glyph. Each glyph is drawn only if it overlaps the current clip, and the clip is put back
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * Static, so a highlighted run left open by one drawString call carries on into later calls
	 * and into other fonts.
	 */
	public static boolean highlight = false;

	private int pageCount = 0;
	private GlyphSheet[] pages = new GlyphSheet[4];
	private GlyphSheet currentPage = null;
	private int clipX, clipY, clipWidth, clipHeight;

	public final void addPage(GlyphSheet page) {
	  // Pages added after the fourth are ignored.
	  if (this.pageCount < 4) {
		this.pages[this.pageCount++] = page;
		this.currentPage = this.pages[0];
	  }
	}

	public final int charWidth(char ch) {
	  return this.pages[this.findPage(ch)].widthOf(ch);
	}

	private int charHeight(char ch) {
	  return this.pages[this.findPage(ch)].cellHeight;
	}

	public final int baseHeight() {
	  return this.pages[0].cellHeight;
	}

	public final int stringWidth(String text) {
	  int index = 0;
	  int remaining = text.length();
	  int width = 0;

	  while(remaining-- > 0) {
		 width += this.charWidth(text.charAt(index++));
	  }

	  return width;
	}

	public final int stringHeight(String text) {
	  // Measures only the first character, so an empty string throws
	  // StringIndexOutOfBoundsException.
	  return this.charHeight(text.charAt(0));
	}

	private int findPage(char ch) {
	  for(int index = 0; index < this.pageCount; ++index) {
		 if (this.pages[index].contains(ch)) {
			return index;
		 }
	  }

	  // A character found on no page is measured with page 0.
	  return 0;
	}

	private void selectPage(char ch) {
	  for(int index = 0; index < this.pageCount; ++index) {
		 if (this.pages[index].contains(ch)) {
			this.currentPage = this.pages[index];
			return;
		 }
	  }

	  this.currentPage = this.pages[0];
	}

	private void drawChar(Graphics graphics, int x, int y, char ch) {
	  this.clipX = graphics.getClipX();
	  this.clipY = graphics.getClipY();
	  this.clipWidth = graphics.getClipWidth();
	  this.clipHeight = graphics.getClipHeight();
	  if (!this.currentPage.contains(ch)) {
		 this.selectPage(ch);
	  }

	  // Skips glyphs entirely outside the clip. The left and top bounds are widened by one glyph
	  // width and height so that partly visible glyphs still draw.
	  if (x <= this.clipX + this.clipWidth && y <= this.clipY + this.clipHeight && x >= this.clipX - this.currentPage.widthOf(ch) && y >= this.clipY - this.currentPage.cellHeight) {
		 this.currentPage.drawChar(graphics, x, y, ch);
		 // Restores the clip saved on entry, so the next glyph and the caller see the original
		 // clip.
		 graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	  }
	}

	public final void drawString(Graphics graphics, int x, int y, String text) {
	  int length = text.length();
	  for(int i = 0; i < length; ++i) {
		 char c;
		 // '*' starts and '#' ends a highlighted run
		 if ((c = text.charAt(i)) == '*') {
			highlight = true;
		 } else if (c == '#') {
			highlight = false;
		 } else {
			if (highlight) {
			   graphics.setColor(16770652);
			   // The box is one pixel taller than the glyph cell.
			   graphics.fillRect(x, y, this.charWidth(c), this.charHeight(c) + 1);
			}

			this.drawChar(graphics, x, y, c);
			x += this.charWidth(c);
		 }
	  }

	}
}
