/*
 * Shows the parent's items, which are images and strings, as a scrolling list. redraw measures the
 * title and soft keys, sizes the list area and calls buildItems, which turns the items from
 * loadedCount onward into MenuItem rows in items2, word-wrapping strings with wrapText. It also
 * computes pageRows. paint then draws pageRows rows from firstVisible, plus a scrollbar and the
 * soft key labels, and reads items2 and pageRows as redraw left them. handleKey moves
 * firstVisible, and pointerPressed turns taps on the soft key labels into commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Canvas with a scrolling list
 */
public abstract class MenuList extends GameCanvas
{  
    /**
     * loadedCount counts source items already turned into rows; padX1 is the left inset, padY1 the
     * list top, and padY2 is subtracted from the width as the right inset.
     */
    private int                  listWidth, listHeight, thumbY, menuStartHeight, loadedCount, padX1, padY1, padY2;
    /**
     * Display rows, one per wrapped line, so a single source string can fill several rows.
     */
    private Vector               items2 = null;   
    
    /**
     * Drawn centered behind the list whenever it is non-null.
     */
    private static Image         backgroundImage = null;
    
    public MenuList(String title)
    {
        super(title);
        
        // menuStartHeight takes padY1 only here, so a later setPadding changes the list width and
        // scrollbar but not the first row's y.
        setPadding(5,15,5);
            
        loadedCount = 0;
        thumbY = menuStartHeight = padY1;        
    }
     
     public final void pointerPressed(int x,int y)
     {
        // Only taps in the bottom softKeyHeight pixels over a label count: the right label fires
        // primaryCommand, ignored when null, the left one secondaryCommand, and taps between them
        // do nothing.
        if (  y >= GameCanvas.screenHeight-softKeyHeight && (x<= 1 + leftLabelWidth || x>= GameCanvas.screenWidth-rightLabelWidth -1))
        {
            if (x >= GameCanvas.screenWidth-rightLabelWidth -1)
            {
                if (primaryCommand == null)
                    return;

                this.commandAction(primaryCommand , this);
                return;
            }

            this.commandAction(secondaryCommand , this);
        }
     } 
     
    //// 
    
    public final void setPadding(int x0,int y0, int y1)
    {
        padX1=x0;
        padY1=y0;
        padY2=y1;
    }
    
    /**
     * Key 1 scrolls up and stops at 0; key 6 scrolls down, capped so a full page of pageRows rows
     * stays in range.
     */
    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
          case 1:
            firstVisible--;

            if (firstVisible < 0)
                firstVisible = 0;
          break;
                
          case 6:            
            firstVisible++;

            // With 20 rows and pageRows 8, firstVisible stops at 12; when there are no more rows
            // than a page, it resets to 0.
            if (firstVisible + pageRows >  items2.size())
                firstVisible = items2.size() > pageRows ? items2.size()-pageRows : 0;
          break;
          
          default:
          break;
        }    
    
        repaint();
    }
    
    private void buildItems()
    {   
        int x=0;
        
        if(super.items==null)
            return;
                
        if(items2==null)
            items2 = new Vector();
        else
            if(loadedCount==0)
                items2.removeAllElements();
        
        MenuItem present = null;
        
        for (int i = loadedCount; i < items.size();i++)
        {                        
            x = padX1;
            
            // Item type 1 is an image and gets its own row with empty text, which the next string
            // can then fill.
            if (itemType(i)==1)
            {
                Image image = (Image)super.items.elementAt(i);
                
                present = new MenuItem(this, image, "");
                items2.addElement(present);
            }
            else
            {
                if (items2.size()>0)
                {                        
                    present = (MenuItem)items2.lastElement();

                    // When the last row is an image without text, the string's first line
                    // continues on that row, starting after the image width.
                    if (present.image != null && present.text=="")
                    {
                        x +=  present.image.getWidth();
                        wrapText(i, x,present);
                    }
                    else
                    {                                                
                        wrapText(i, x, null);

                    }                        
                }
                else
                {
                    wrapText(i, x,null);
                }
            }            
        }
        
        // Later calls then convert only items added since this one.
        loadedCount = items.size();        
    }    
    
    public final void redraw()
    {            
        if (super.title != null)                 
            titleX = Codec.center(GameCanvas.screenWidth,GameCanvas.titleFont.stringWidth(super.title));            
        
        rowHeight = GameCanvas.textFontHeight + 2;
        softKeyHeight = GameCanvas.commandFontHeight  + 2;
                        
        if (super.secondaryCommand != null)            
           leftLabelWidth = GameCanvas.commandFont.stringWidth( super.secondaryCommand.getLabel());           
       
        if (super.primaryCommand != null)                 
            rightLabelWidth = GameCanvas.commandFont.stringWidth(super.primaryCommand.getLabel());       
            
        // With a 128-pixel screen and the constructor's padding, listWidth is 128-5-5 = 118;
        // listHeight is what remains below padY1 and above the soft keys.
        listWidth = GameCanvas.screenWidth - padX1 - padY2;
        listHeight = GameCanvas.screenHeight - padY1 - softKeyHeight;        
                
        //populate list
        buildItems();
               
        // pageRows is the number of rows that fit, rounded up; for example edge 100 with rowHeight
        // 14 gives 7 plus 1, which is 8.
        int edge = listHeight - rowHeight;
                        
        pageRows = edge / rowHeight;
        pageRows = pageRows + (edge % rowHeight > 0?1:0);
        
        repaint();
    }       
    
    private void wrapText(int startIndex, int x,MenuItem present)
    {
        //menu parsing code
            int mleft = listWidth - x;

            int j = 0, loopLen = 0;
            int lastBreak = 0;
            String temp = null;

            loopLen = ((String) super.items.elementAt(startIndex)).length();

            while (j < loopLen)
            {
                int cend = j;
                temp = ((String) super.items.elementAt(startIndex)).substring(lastBreak, j);

                int wend = 0;
                    
                // Adds characters while the running width is at most mleft, so the last character
                // taken is the one that overflowed: with mleft 20 and 6-pixel characters, it stops
                // after four at width 24.
                while (j < loopLen && wend <= mleft)
                {
                    wend += GameCanvas.textFont.charWidth( ((String) super.items.elementAt(startIndex)).charAt( j++));
                }

                temp = ((String) super.items.elementAt(startIndex)).substring(lastBreak, j);
                
                // word wrap                    
                
                int n = cend;

                // The newline index is relative to n, so the row ends before the newline; cend++
                // then skips it, and the next row starts after it.
                if (temp.indexOf("\n") > -1)
                {
                    cend = temp.indexOf("\n");
                    cend += n;
                    temp = ((String) super.items.elementAt(startIndex)).substring(n, cend);

                    // Only the first row can reuse present, the image row; it is then set to null,
                    // so every later line gets a new MenuItem, and contains stops the reused row
                    // from being added twice.
                    if (present==null)
                        present = new MenuItem(this, null,temp);
                    else                        
                        present.text = temp;

                    if (!items2.contains(present))
                        items2.addElement(present);                        

                    cend++;

                    present = null;
                    j = cend;
                } 
                else 
                {                                      

                    // pc is the last measured character; when the whole rest fits, wend stays
                    // within mleft and the row takes the rest unchanged.
                    String pc = ((String) super.items.elementAt(startIndex)).substring(j-1, j);
                    int wrap = j;

                    // Backs off to the last space only when the row ran over the free width, and
                    // never past the row start.
                    while (j > n + 1 && wend > mleft && !pc.equals(" "))
                    {
                        j--;
                        pc = ((String) super.items.elementAt(startIndex)).substring(j - 1, j);
                    }

                    // A word wider than the row is broken before the character that ran over.
                    if (wend > mleft && !pc.equals(" "))
                        j = Math.max(wrap - 1, n + 1);

                    // When the row breaks at a space, that space stays at the end of this row, and
                    // the next row starts after it.
                    cend = j;
                    temp = ((String) super.items.elementAt(startIndex)).substring(n, cend);
                    
                    if (present==null)
                        present = new MenuItem(this, null,temp);
                    else                        
                        present.text = temp;

                    if (!items2.contains(present))
                        items2.addElement(present);                        

                    present = null;
                }

                // The next row's text is taken from here.
                lastBreak = cend;                        
            } 
    }

    public final synchronized void paint(Graphics g)
    {
        Graphics  org = null;
        
        // With a buffer, the frame is built off-screen and copied to the real Graphics at the end
        // in one drawImage.
        if (buffer != null)
        {
            org = g;
            g = buffer.getGraphics();
        }
        
        g.setColor(0x828282);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);                    
        
        if (backgroundImage!=null)
        {
            int w = backgroundImage.getWidth();
            int h = backgroundImage.getHeight();

            g.drawImage(backgroundImage,Codec.center(GameCanvas.screenWidth, w),Codec.center(GameCanvas.screenHeight, h),Graphics.LEFT | Graphics.TOP);
        }   
        
        if (super.title != null)                 
            GameCanvas.titleFont.drawString(g, titleX, 1, super.title);         
        
        //font                                                
        int y0 = menuStartHeight;        
        // Shows at most pageRows rows starting at the scroll offset firstVisible.
        int actualMenuTop = pageRows < items2.size() ? pageRows : items2.size();                 
        
        int xStart = padX1;
        
        MenuItem cachedItem = null;
        
        BitmapFont.highlight = false;                    
        
        //render    
        for (int i = 0; i < actualMenuTop; i++)
        { 
            cachedItem =  (MenuItem)items2.elementAt(i+firstVisible);

            xStart = padX1;                    
                        
            if (cachedItem.image != null)
            {
                g.drawImage(cachedItem.image, xStart,y0, Graphics.LEFT | Graphics.TOP);
                xStart += cachedItem.image.getWidth();                        
            }
            
            if (cachedItem.text != null)
                GameCanvas.textFont.drawString(g,xStart,y0, cachedItem.text);
            
            // Each row advances by its own height, so image rows can be taller than rowHeight.
            y0+=cachedItem.height;       
            
        } 
        
        BitmapFont.highlight = false;
                            
        if (items2.size() - pageRows > 0)            
        {  
            int x = items2.size() - pageRows;
            
            // The 15-pixel thumb moves over listHeight-15 pixels: with 20 rows, pageRows 8 and
            // listHeight 100, firstVisible 0 puts it at 15, and firstVisible 12 puts it at
            // 12*85/12+15 = 100, ending at the bottom of the track.
            thumbY = super.firstVisible * (listHeight-15) / x +  padY1;                
            
            g.setColor(0xffffff);
            g.fillRect(GameCanvas.screenWidth-3, padY1, 3, listHeight);
            g.setColor(0x828282);
            g.fillRect(GameCanvas.screenWidth-3, thumbY, 3, 15);
        }        
        
        if (super.secondaryCommand != null)            
            GameCanvas.commandFont.drawString(g,1,GameCanvas.screenHeight-softKeyHeight + 2, super.secondaryCommand.getLabel());
    
        if (super.primaryCommand != null)                   
            GameCanvas.commandFont.drawString(g,GameCanvas.screenWidth-rightLabelWidth - 1,GameCanvas.screenHeight-softKeyHeight + 2,super.primaryCommand.getLabel());        
 
        if (org != null)
            org.drawImage(buffer, 0,0, Graphics.LEFT | Graphics.TOP);
    }
    
    //
    public final void onCommand(Command cmd, Displayable display) {
        this.commandAction(cmd, display);        
    }
}
