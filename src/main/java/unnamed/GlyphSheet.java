/*
 * Draws characters from a bitmap font sheet whose glyphs, from firstChar to lastChar, sit row by
 * row in a grid of equal cells; each glyph shows through a clip as wide as its entry in widths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphSheet {
  private Image image;

  private int firstChar;
  private int lastChar;

  private int cellWidth;
  public int cellHeight;

  private int columns;

  public int glyphIndex;

  public int row;
  public int column;

  private int[] widths;

  public GlyphSheet(Image image, int[] widths, int firstChar, int lastChar,
                    int numCharRows, int numCharCols) {
    this.image = image;
    this.firstChar = firstChar;
    this.lastChar = lastChar;
    this.columns = numCharCols;
    this.widths = widths;

    // Cell size is the image size divided by the grid dimensions, using integer division.
    cellWidth = image.getWidth() / numCharCols;
    cellHeight = image.getHeight() / numCharRows;
  }

  public final boolean contains(char ch) {
    if (ch < firstChar || ch > lastChar) {
      return false;
    }
    return true;
  }

  public final int widthOf(char ch) {
    if (ch < firstChar || ch > lastChar) {
      // Characters outside the range report half the cell width, and drawChar draws nothing for
      // them.
      return cellWidth >>> 1;
    }
    return widths[ch - firstChar];
  }

  public final void drawChar(Graphics g, int x, int y, char ch) {
    if (ch < firstChar || ch > lastChar) {
      return;
    }

    // Example: with firstChar 32 and 16 columns, 'A' (65) is glyph 33, at row 2, column 1.
    this.glyphIndex = ch - firstChar;
    this.row = glyphIndex / columns;
    column = glyphIndex % columns;

    // clipRect intersects with the current clip, so the clip stays narrowed to this glyph after
    // the call; the whole sheet is drawn shifted so that only this cell shows.
    g.clipRect(x, y, widthOf(ch), cellHeight);
    g.drawImage(image, x - column * cellWidth, y - row * cellHeight, Graphics.LEFT | Graphics.TOP);
  }
}
