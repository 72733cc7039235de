/*
 * A mutable column and row pair that is made only through the synchronized factory of; recycleAll
 * returns at once on null and otherwise empties the vector.
 */
package unnamed;

import java.util.Vector;

public final class Cell
{
    public int col,row;

    //simple
    private Cell()
    {
    }

    //factory
     private static synchronized Cell create()
    {
         return new Cell();
    }

    public static synchronized Cell of(int col, int row)
   {
       Cell cell = Cell.create();
       cell.col = col;
       cell.row = row;
        return cell;
    }

    public static synchronized void recycleAll(Vector c)
    {
        if (c == null)
            return;

        int size = c.size();

        for (int i = 0; i < size; i++)
        {
            c.elementAt(i);
        }

        c.removeAllElements();
    }
}
