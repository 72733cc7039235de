/*
 * Holds one list row: the height is image height plus 2, replaced by text font height plus 2 when
 * the text is non-null and the font height exceeds that value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem {

    public Image image = null;
    public String text = null;

    public int height = 0;

     public MenuItem(MenuList parent,Image l, String k)
     {
         image = l;
         text = k;

         if (l != null)
           height = image.getHeight() + 2;

         if (text != null && GameCanvas.textFontHeight > height)
           height = GameCanvas.textFontHeight + 2;
     }
}
