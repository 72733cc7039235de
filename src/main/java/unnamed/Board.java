/*
 * Keeps an 8x8 byte grid whose squares pack marker, piece and tag bits, and draws it on a 130x130
 * screen. The constructor renders the empty board once into an off-screen image. drawBoard paints
 * everything, while drawChanges repaints only the cells queued in dirtySquares and the text strips
 * whose dirty flags are set. selectPiece lifts a piece into savedSquare and records the start cell
 * in legalMoves; movePiece drops it on a target the subclass accepts, then ends the turn or calls
 * crown and markJumped. Flip state, texts, dirty flags and the redraw queue are static and shared
 * by every instance and helper.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Board
{      
    /**
     * Each flag is set by its markXDirty method, read by needsRedraw, and cleared by drawChanges
     * right after that strip is redrawn.
     */
    private static boolean  messageDirty = false, labelsDirty = false, statusDirty = false;
    
    
    /**
     * When set, a turn ending in movePiece shows "need_kill" instead of the side-to-move message;
     * removeJumpedPieces clears it.
     */
    public static boolean mustJump = false;    
    /**
     * When true, board cell i appears at screen cell 7-i on both axes; flip toggles it.
     */
    private static boolean         flipped = false;    
        
    /**
     * selectedPiece is the 3-bit piece code of the lifted piece, while savedSquare keeps its whole
     * packed byte; -1 means nothing is held.
     */
    public byte selectedPiece,savedSquare;
    // each square packs a marker (bit 0), a piece (bits 1-3) and a tag (bits 4-5)
    public byte board[][];

    /**
     * Drawn only by drawBoard, centered in the 46-pixel strip at the top left.
     */
    public static String topText = "";
        
    /**
     * A Localizer key, not display text; drawMessage looks it up on every draw.
     */
    public static String messageKey = "";
    public static String leftLabel = "";
    public static String rightLabel = "";    
    /**
     * A null status leaves its strip untouched in drawStatus.
     */
    private static String leftStatus = null;
    private static String rightStatus = null;
        
    /**
     * Queue of Cells in board coordinates, drained by drawChanges; it is static and replaced by
     * each constructor, so building a Board drops any pending cells.
     */
    public static Vector dirtySquares = null;

    /**
     * Element 0 is the square the piece was lifted from, which movePiece compares against;
     * clearLegalMoves resets the tags of all entries but keeps them.
     */
    public Vector legalMoves = null;
    public Vector pathSquares = null; 
    /**
     * Stays null unless assigned elsewhere; removeJumpedPieces skips it while null.
     */
    public Vector jumpedSquares = null; 
        
    /**
     * pieceSprites draws both the squares and the pieces, switching between them with setState and
     * setFrame.
     */
    private static SpriteSheet        pieceSprites = null;
    private static SpriteSheet        boardSprite = null;
    private static SpriteSheet        frameSprite = null;
    
    /**
     * Holds the empty board; every redraw first copies it through a clip to erase what was in that
     * region.
     */
    private static Image              boardImage = null;    
    private static Graphics           boardGraphics = null;    
    
    private static BitmapFont          titleFont = null;
    private static BitmapFont          labelFont = null;

    /**
     * The sprites must be loaded before buildBoard draws with them; the fonts are static and are
     * loaded only on the first construction.
     */
    public Board(String title)
    {
        Board.topText = title;
        flipped = false;
        savedSquare = -1;        
        // The side to move is read from GameController.turn: 1 gives "wh_move", any other value
        // gives "bl_move".
        messageKey = GameController.turn == 1 ? "wh_move" : "bl_move";

        // The new grid is all zeros until buildBoard writes piece code 4 into every square.
        board = new byte[8][8];
        dirtySquares = new Vector();
        legalMoves = new Vector();
        pathSquares = new Vector();

        //gfx        
        pieceSprites = Assets.loadSheet(0);               
        boardSprite = Assets.loadSheet(2);            
        frameSprite = Assets.loadSheet(3);                    
          
        if (titleFont==null)
            titleFont = Assets.font(2);                   
        
        if (labelFont==null)
            labelFont = Assets.font(2); 
                   
        //construct
        buildBoard();

        // Modes 0 and 2 get an empty left status and mode 4 the localized "msg"; any other mode
        // keeps the previous static value, and each setter marks the status strip dirty.
        switch (GameController.screenMode)
        {
            case 0:
                setLeftStatus("");
            break;

            case 2:
                 setLeftStatus("");
            break;

            case 4:
                 setLeftStatus(Localizer.get("msg") );
            break;
        }
        setRightStatus(Localizer.get("menu"));
    }

    /**
     * Marks nothing dirty, so the new title shows only on the next drawBoard.
     */
    public static void setTitle(String text)
    {
        topText = text;
    }
    
    /**
     * Marking the message strip dirty makes the next drawChanges redraw it with the new key.
     */
    public static void setMessage(String key)
    {
        messageKey = key;
        markMessageDirty();
    }
    
    public static void setLeftStatus(String text) {leftStatus = text;   markStatusDirty();}
    public static void setRightStatus(String text){rightStatus = text;   markStatusDirty();}
	
    // renders the empty board into the off-screen background image
    private void buildBoard()
    {                      
        // flipflop picks the square colour: it toggles after every square and once more after
        // every row, so each row starts on the other colour. Tracing row 7, i=7 gets frame 0 and
        // i=6 gets frame 1; after eight toggles the value is back at 1, and the row toggle makes
        // row 6 start with frame 1.
        int flipflop = 1;

        try
        {
            // 130x130 matches the clip used by every drawing method.
            boardImage = Image.createImage(130,130); 
            boardGraphics = boardImage.getGraphics();

            boardGraphics.setClip(0, 0,130,130);
            boardGraphics.setColor( 0xd38b35);
            boardGraphics.fillRect(0,0,130,130);
                                   
            boardSprite.draw(boardGraphics ,0,0);

            //squares
            pieceSprites.setState(0);                    
           
        for (byte j = 7; j >= 0; j--) 
        {
            for ( byte i = 7; i >= 0; i--)                       
            {                 
                   // Code 4 falls to the default branch of drawSquare and draws nothing, so every
                   // square starts empty.
                   setPiece(board,i,j,4);  
                   
                   if (flipflop!=0)
                          pieceSprites.setFrame(0);
                  else
                  {
                      pieceSprites.setFrame(1);
                      // Only frame-1 squares get marker bit 1, which gives 32 marked squares.
                      setMarker(board,i,j,1);
                  }

                  flipflop = flipflop==0?1:0;

                  // Uses the same pixel layout as screenX and screenY, so cell (7,7) lands at
                  // (101,96).
                  pieceSprites.draw(boardGraphics,i*12+17,j*12+12);
            }
               
               flipflop = flipflop==0?1:0;
           }

        //frame
        frameSprite.draw(boardGraphics ,0,108); 
        }
        catch (Exception ex)
        {
            
        }
    }

    /**
     * Zeroing leaves piece code 0 in every square, and drawSquare draws that code; the empty code
     * 4 and the colour markers are lost too.
     */
    public final void clearBoard()
    {
           for (byte j = 0; j < 8; j++)
               for (byte i = 0; i < 8; i++)
                   board[j][i] = 0;
    }

    
    /**
     * BoardCanvas.reset runs after the toggle, so whatever it triggers sees the new mapping.
     */
    public static void flip()
    {
        flipped = !flipped;
        BoardCanvas.reset();
    }

    /**
     * True for the opponent's pieces: 1 and 3 on turn 1, 0 and 2 otherwise; -1 from an off-board
     * lookup matches neither.
     */
    public final boolean isEnemyPiece( byte a[][], int x, int y)
    {
        byte op = getPiece(a,x,y);

        if (GameController.turn==1 )
         {
             if (op==1||op==3)                  
                 return true;
         }
         else
         {
             if (op==0||op==2)                  
                   return true;
          }

            return false;
    }

    /**
     * Except in phase 6, the start cell is appended to legalMoves, and movePiece reads element 0
     * as the starting square.
     */
    public final void selectPiece(int x, int y)
    {                         
        if (GameController.getPhase() != 6)
            legalMoves.addElement(Cell.of(x,y));

        selectedPiece = getPiece(board,x,y);
        // The whole byte is kept, so movePiece restores the marker and tag bits along with the
        // piece.
        savedSquare = board[y][x];

        // The source square becomes code 4 and draws empty while the piece is held.
        setPiece(board,x,y,4);

        // Sub-phase 1 tags the square 1 and sub-phase 7 tags it 2; drawSquare draws these with
        // different overlays, and other sub-phases leave the tag as it is.
        switch (GameController.getSubPhase())
        {
            case 1:
                setTag(board,x,y,1);
            break;

            case 7:
                setTag(board,x,y,2);
            break;
        }

        addDirtySquare(x,y,false);                
    }

    /**
     * Returns 2 when isValidTarget rejects the square. It returns 3 when the piece goes back to
     * its start with fewer than 4 legalMoves entries or in gameType 2, which ends the turn.
     * Otherwise it returns 1 after crown and markJumped, which includes dropping back on the start
     * when neither condition holds.
     */
    public final int movePiece(int toX, int toY)
    {
        if (isValidTarget(board, toX,toY) == true)
        {
            // The target receives the entire saved byte, so it takes the source's marker and tag
            // bits as well as the piece.
            board[toY][toX] = savedSquare;
            savedSquare = -1;
            addDirtySquare(toX, toY, false);

            //back on the starting square
             Cell piece = (Cell)legalMoves.elementAt(0);

                         // The start square is queued on every valid drop, so its emptied or
                         // restored state is repainted.
                         addDirtySquare(piece.col, piece.row, false);
            if (toX == piece.col && toY == piece.row)
            {
                if (legalMoves.size() < 4 || GameController.gameType == 2 )
                {                    
                        // finishTurn runs before the message is chosen, so the message reads the
                        // turn value that finishTurn leaves.
                        clearLegalMoves();
                        finishTurn(); //turn over,we're done
                   
                        if (mustJump==true)
                        {
                            // In screen mode 4, "need_kill" is shown only for myColor 0 on turn 1,
                            // myColor 1 on turn 2, or any other myColor; otherwise the message is
                            // left unchanged. Other modes always show it.
                            if(GameController.screenMode == 4)
                            {
                              switch (GameController.myColor)
                              {
                                  case 0:
                                      if (GameController.turn==1)
                                        setMessage("need_kill");
                                  break;
                                  
                                  case 1:
                                      if (GameController.turn==2)
                                        setMessage("need_kill");
                                  break;    
                                  default:
                                      setMessage("need_kill");
                                      break;

                              }                                  
                            }
                            else
                                setMessage("need_kill");
                        }
                        else
                        {
                            setMessage(GameController.turn == 1 ? "wh_move" : "bl_move" );
                        }

                    return 3;
                }
            }

            // crown receives the cursor's base cell mapped through the flip, not toX and toY.
            crown(board, Board.displayColumn(BoardCursor.baseX),Board.displayRow(BoardCursor.baseY));
            markJumped(board, toX, toY);
            return 1;
        }

        return 2;
    }

     /**
      * Calls the subclass removeJumpedPiece for each listed cell, then clears mustJump even when
      * the list is null.
      */
     public final void removeJumpedPieces( byte a[][])
    {
        if (jumpedSquares!=null)
        {
               for (int i = 0; i < jumpedSquares.size(); i++)
               {
                   Cell op = (Cell)jumpedSquares.elementAt(i);
                   removeJumpedPiece(a,op.col,op.row);
               }
        }
        
        mustJump = false;
    }

       /**
        * Only the tag bits are reset and the squares queued for redraw; the vector keeps its
        * entries.
        */
       public void clearLegalMoves()
    {
        for (int i = 0; i < legalMoves.size(); i++)
        {
            Cell op = (Cell)legalMoves.elementAt(i);
            setTag(board,op.col,op.row,0);
            addDirtySquare(op.col, op.row, false);
        }
    }

    //simple

       public final byte[] serialize()
    {
        // 65 bytes: a leading 1, then the 64 square bytes in row-major order, so row 2, column 3
        // is at index 1+2*8+3=20.
        byte[] output = new byte[65];

        output[0] = 1;
        int z = 1;

           for (byte i = 0; i < 8; i++)
           {
               for (byte j = 0; j < 8; j++)
               {
                output[z++] = this.board[i][j];
               }
           }

           return output;
    }

    /**
     * Reads 64 bytes from offset, which must leave at least 64 bytes in the buffer, and returns
     * the index of the last byte read, offset+63; offset 1 on serialize output returns 64.
     */
    public final int deserialize(byte[] buffer, int offset)
    {
        this.clearBoard();

        int x = offset;
           for (byte i = 0; i < 8; i++)
           {
               for (byte j = 0; j < 8; j++)
               {
                this.board[i][j] = buffer[x++];
               }
           }

           return x-1;
    }

    //static utilities
    public static int screenX(int i)
    {
        // Gives the top-left pixel of a screen column: column 0 is at 17, column 7 at 101.
        return 17 + (i*12);
    }

    public static int screenY(int j)
    {
          return 12 + (j * 12);
    }

     public static int flippedScreenX(int i)
    {
        // Mirrors the column: i=0 maps to 101 and i=7 to 17.
        return 17 + ((8-i-1)*12);
    }

    public static int flippedScreenY(int j)
    {
          return 12 + ((8-j-1) * 12);
    }

    /**
     * Converts a pixel x to a column, clamped to 0..7, then applies the flip; x 41 gives
     * (41-17)/12 = 2.
     */
    public static int columnFromX(int x)
    {
        return displayColumn(columnAt(x));
    }

    /**
     * Same as columnFromX on the vertical axis: y 40 gives (40-12)/12 = 2 before the flip.
     */
    public static int rowFromY(int y)
    {
        return displayRow(rowAt(y));
    }

    // The screen cell under a pixel, clamped to 0..7, without the flip.
    public static int columnAt(int x)
    {
        // Integer division truncates toward zero, so x 6..16 already gives 0 and only x below 5
        // goes negative; x 5 gives -1, which is clamped to 0.
        int i = (x - 17) / 12;

        if (i < 0) i = 0;
        if (i >= 8) i = 7;

        return i;
    }

    public static int rowAt(int y)
    {
        int j = (y - 12) / 12;

        if (j < 0) j = 0;
        if (j >= 8) j = 7;

        return j;
    }

    /**
     * Maps between screen and board columns in both directions, because 7-(7-i) = i.
     */
    public static int displayColumn(int i)
    {
    if (flipped)
          return 8-i-1;

    return i;
    }

    public static int displayRow(int i)
    {
    if (flipped)
          return 8-i-1;

    return i;
    }

     /**
      * The getters return -1 off the board, but the setters do no bounds check and need x and y in
      * 0..7.
      */
     public static byte getMarker(byte a[][], int x, int y)
    {
        if (x >= 8 || x < 0 || y < 0 || y >= 8) return -1;

        return (byte) (a[y][x] & 0x01);
    }

    public static byte  getPiece(byte a[][], int x, int y)
    {
          if (x >= 8 || x < 0 || y < 0 || y >= 8) return -1;

        // For example, the byte 0x2B has marker 1, piece (0x0A>>1)=5 and tag (0x20>>4)=2.
        return (byte) ((a[y][x] & 0x0E)>>1);
    }
    
     public static byte getTag(byte a[][], int x, int y)
    {
          if (x >= 8 || x < 0 || y < 0 || y >= 8) return -1;

         return (byte) ( (a[y][x] & 0x30)>>4);
    }

     public static void setMarker(byte a[][], int x, int y,int v)
      {
          // Each setter clears its field and ORs in the masked value, so out-of-range values are
          // cut to the field width; setPiece with v=9 stores piece 1.
          a[y][x] &= 0xFE;
        a[y][x] |= (v & 0x01);
      }

      public static void setPiece(byte a[][], int x, int y,int v)
      {
          a[y][x] &= 0xF1;
        a[y][x] |= ((v<<1)&0x0E);
      }

        public static void setTag(byte a[][], int x, int y, int v)
      {
          a[y][x] &= 0xCF;
        a[y][x] |= ((v<<4)&0x30);
      }

   //utilities

    public static byte toPlayerSide(byte pV)
    {
       // Uses the same grouping as isEnemyPiece: codes 1 and 3 are side 1, 0 and 2 are side 0, and
       // anything else, such as empty 4 or off-board -1, is -1.
       if (pV==1||pV==3)
         return 1;

       if (pV==0||pV==2)
           return 0;

       return -1;
    }

    public static byte[][] copyBoard(byte[][] prevBoard)
    {
           // The result is a new array, so writes to it do not reach prevBoard.
           byte[][] copy = new byte[8][8];

           for (int i = 0; i < 8; i++)
               for (int j = 0; j < 8; j++)
                      copy[i][j] = prevBoard[i][j];

           return copy;
    }

    public static synchronized void addDirtySquare(int x, int y,boolean mirror)
    {
           // A cell given in screen coordinates is mirrored while flipped, giving the board cell
           // that drawSquare expects; with mirror false the cell is taken as a board cell.
           if (mirror&&flipped)
           {
               dirtySquares.addElement(Cell.of(8-x-1, 8-y-1));
           }
           else
           {
               dirtySquares.addElement(Cell.of(x, y));
           }
    }

    public static synchronized void markMessageDirty()   
    {
        messageDirty = true;
    }

    public static synchronized void markLabelsDirty() 
    {
        labelsDirty = true;
    }   

    public static synchronized void markStatusDirty() 
    {
        statusDirty = true;
    }  

    /**
     * True when any square is queued or any strip flag is set.
     */
    public static boolean needsRedraw()
    {
        if (Board.dirtySquares.isEmpty() == true && 
            messageDirty == false && 
               labelsDirty == false && 
               statusDirty == false)
            return false;  // No further processing necessary.

        return true;
    }

    private void drawSquare(Graphics g, int i, int j)
    {
        int screenX = 0,screenY = 0;

        if (flipped)
        {
            screenX = flippedScreenX(i);
            screenY = flippedScreenY(j);
        }
        else
        {
            screenX = screenX(i);
            screenY = screenY(j);
        }

        int clipW = 0;
        int clipH = 0;

        // The on-screen last column or row gets one extra pixel of clip so the edge line is
        // repainted; while flipped, that is board index 0.
        if(displayColumn(i)==7)
            clipW = 1;

        if(displayRow(j)==7)
            clipH = 1;

        g.setClip(screenX, screenY, (12+clipW), 12+clipH);

        //clear
        g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);

        //marker
        switch (getTag(board,i,j))
        {
            case 1:
                pieceSprites.setState(0);                    
                pieceSprites.setFrame(2);
                pieceSprites.draw(g,screenX,screenY);
            break;

            case 2:
                pieceSprites.setState(1);
                pieceSprites.setFrame(6);
                pieceSprites.draw(g,screenX,screenY);
            break;
        }

          // The pieces always use state 1, whatever the tag switch left selected.
          pieceSprites.setState(1);
          
          //piece
          switch (getPiece(board,i,j))
           {

                case 1:                       
                       pieceSprites.setFrame (1);                                            
                       pieceSprites.draw(g,screenX,screenY);
                break;

                case 0:  
                       pieceSprites.setFrame (0);                               
                       pieceSprites.draw(g,screenX,screenY);
                break;

              case 5:
              case 6:
                       pieceSprites.setFrame(4);                                           
                        pieceSprites.draw(g,screenX,screenY);                                            
                 break;

                case 3:     
                       pieceSprites.setFrame (3);                               
                       pieceSprites.draw(g,screenX, screenY);
                break;

                case 2:  
                       pieceSprites.setFrame (2);                               
                       pieceSprites.draw(g,screenX, screenY);
                break;

                default:
                break;
            }
    }

    public final void drawChanges( Graphics g)
    {
       int i;

        // All queued cells are painted, then the queue is emptied and the clip reset before the
        // text strips are drawn.
        if (!Board.dirtySquares.isEmpty())
        {

            for (i = 0; i < Board.dirtySquares.size(); i++)
            {
                Cell op = (Cell)Board.dirtySquares.elementAt(i);
                drawSquare(g, op.col,op.row);
             }

             Board.dirtySquares.removeAllElements();

                    //reset clip
                     g.setClip(0, 0, 130,130);
        }

           if (messageDirty)
           {
               drawMessage(g);
               messageDirty = false;
           }

           if (labelsDirty)
           {
               drawLabels(g);
               labelsDirty = false;
           }

           if (statusDirty)
           {
               drawStatus(g);
               statusDirty = false;
           }
    }

    /**
     * A full repaint that neither drains dirtySquares nor clears the strip flags, so a following
     * drawChanges repaints those parts again.
     */
    public final void drawBoard(Graphics g)
    {        
            g.setClip(0, 0,130,130);
            g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP); 

            //squares
           for (byte j = 0; j < 8; j++)
           {
               for (byte i = 0; i < 8; i++)
               {
                   drawSquare(g, i, j);
               }
           }

           //top label
           if (titleFont!=null)
           {                      
                g.setClip(4, 2, 46,10);                    
                g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);          
                // The horizontal offset inside the 46-pixel strip comes from Codec.center, given
                // the text width and the strip width.
                titleFont.drawString(g, 4 + Codec.center(titleFont.stringWidth(topText),46), 2, topText);                    
                g.setClip(0, 0,130,130);
           }

           drawMessage(g);
           drawLabels(g);
           drawStatus(g);
    }

    //

    private static void drawMessage(Graphics g)
    {       
        if(titleFont!=null)
        {
            // The message strip spans x 59..128; an unknown key is drawn as "NOTFOUND", which is
            // what Localizer.get returns.
            g.setClip(59,2,70,10);
            g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);            
            String text = Localizer.get(messageKey);

            titleFont.drawString(g, 59 + Codec.center(titleFont.stringWidth(text),70), 2, text);
        
            g.setClip(0,0,130,130);        
        }
    }

    private static void drawLabels(Graphics g)
    {
        if (labelFont!=null)
        {
            //left
            g.setClip(4,109,53,10);
            g.drawImage(boardImage, 0,0, Graphics.LEFT | Graphics.TOP);
            labelFont.drawString(g, 4 + Codec.center(labelFont.stringWidth(leftLabel),53), 109, leftLabel);

            //right
            g.setClip(75,109,53,10);
            g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);
            labelFont.drawString(g, 75 + Codec.center(labelFont.stringWidth(rightLabel),53), 109, rightLabel);

            g.setClip(0,0,130,130);        
        }
    }
    
    //

      public static void drawStatus(Graphics g)
    {
        // The status strips sit just below the labels at y 119 and use titleFont, not labelFont.
        if (leftStatus != null)
        {
            g.setClip(4, 119, 53,10);
                 g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);
                titleFont.drawString(g, 4 + Codec.center(titleFont.stringWidth(leftStatus),53), 119, leftStatus);
        }

        if (rightStatus != null)
        {
            g.setClip(75, 119, 53,10);
            g.drawImage(boardImage, 0,0,Graphics.LEFT | Graphics.TOP);
            titleFont.drawString(g, 75 + Codec.center(titleFont.stringWidth(rightStatus),53), 119, rightStatus);
        }

         g.setClip(0,0,130,130);
    }
    
    
    /**
     * Subclasses supply the game rules; the move flow above calls isValidTarget, crown,
     * markJumped and finishTurn.
     */
    public abstract void removeJumpedPiece( byte a[][],int x, int y );
    public abstract boolean isCapture( byte[][] prevBoard, Cell support,int toX, int toY);
    public abstract boolean isValidTarget( byte[][] newBoard, int toX, int toY);
    public abstract int getOutcome( byte[][] newBoard, int toX, int toY);    
    public abstract void announceMustJump(Cell support);
    public abstract boolean canJumpAgain( byte[][] newBoard, int x, int y);
    public abstract void markJumped( byte[][] newBoard,  int toX, int toY);        
    public abstract void finishTurn();            
    public abstract void crown( byte[][] newBoard, int toX, int toY);
    public abstract void updateLeftLabel();
    public abstract void updateRightLabel();    
    public abstract int[] getScores();
}
