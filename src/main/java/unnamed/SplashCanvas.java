/*
 * Shows intro images full-screen while the game loads. begin shows the first frame and starts a
 * thread that repaints while AppLoader.state is 1, yields otherwise, and exits when state becomes
 * 6. paint centers image frame-1 on black and, during state 1, adds a progress bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashCanvas extends Canvas implements Runnable
{
    private int frame = 0;
    
    public SplashCanvas()
    {
        super.setFullScreenMode(true);
        Assets.loadIntros();
    }

    public final void advance()
    {
        // frame never goes above 2, so at most two intro images are shown.
        if (frame < 2)
        {
            frame++;

            repaint();
            serviceRepaints();
        }
    }

    public final void begin()
    {
        advance();

        Thread Loader= new Thread(this);
        Loader.start();
    }
       
    public final void run()
    {
        while (AppLoader.state != 6)
        {
            if(AppLoader.state==1)
            {
                repaint();
                serviceRepaints();
            }
            else
            {
                Thread.yield();
            }
        }
    }    
    
    public static void launchGame()
    {
        Assets.releaseIntro(0);
    }
    
     public final synchronized void paint(Graphics g)
    {
        if (frame > 0)
        {
            Image frameImage = Assets.image(frame-1);
            int w = frameImage.getWidth();
            int h = frameImage.getHeight();
            
            g.setColor(0x000000);
            g.fillRect(0,0,130,130);
            
            g.drawImage(frameImage,Codec.center(130, w),Codec.center(130, h),Graphics.LEFT | Graphics.TOP);
            
            if(AppLoader.state==1)
            {
                // loadStep is a percentage of the 130-pixel width: 50 gives a 65-pixel bar.
                int progress = ((130*Assets.loadStep)/100);
               
                g.setColor(0xffffff);
                g.fillRect(0,126,progress,4);
            }
             
            g.drawLine(-1, -1, -1, -1);
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        // Keys are ignored until the second image is shown; after that, a key press sets the
        // loader state to 5.
        if (frame >= 2)
        {          
            AppLoader.state = 5;
        }
    }
}
