/*
 * Loads key and value strings from a data resource chosen by the first two letters of the language
 * into one static Hashtable that all callers share. load tries the language pack and falls back to
 * en.res when that resource is absent. Pairs accumulate across loads, and a later pair replaces an
 * earlier one with the same key. get returns "NOTFOUND" for keys never loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Localizer
{    
    private static Hashtable cache = new Hashtable();
       
    public static void load(GameController controller, String lang)
    {        
        String code = "en";
        
        if(lang!=null)
            code = lang.substring(0,2); //pick the first 2 characters as it defines the language
                    
        //fall back to the english pack when the language file is missing
        if (!readBundle(controller, Assets.dataPath(code + ".res")))
            readBundle(controller, Assets.dataPath("en.res"));
    }
    
    private static boolean readBundle(GameController controller, String resourcePath)
    {
        String key = null;
        String value = null;
        DataInputStream stream = null;

        // The resource is resolved through the controller's class; null means it is absent, which
        // makes load try the English pack.
        InputStream in = controller.getClass().getResourceAsStream(resourcePath);                              
        if (in == null)
            return false;
                

        try
        {                  
            stream = new DataInputStream(in);

            // The stream holds alternating UTF strings, key then value; running out of data ends
            // the loop through EOFException and counts as success.
            while (true)
            {
                key = stream.readUTF();
                if (key==null)                     
                    break;
                
                value = stream.readUTF();
                if (value==null)                    
                    break;
                
                cache.put(key, value);
            }
        }
        catch (EOFException ex)
        {
            return true;
        }
        catch (IOException ex)
        {        
            return true;
        }
        finally
        {
            try { in.close(); } catch (IOException ex) { }
        }
                
        return true;
    }

    public static String get(String key)
    {        
        String result = (String)cache.get(key);
        if (result == null)
            return "NOTFOUND";
        
        return result;
    }

    private Localizer() {}
}
