import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet entry point.
public class RollIt extends MIDlet
{
    // The main canvas instance.
    public static GameCanvas screen = null;
    /**
     * Set on the first start; startApp tells a fresh launch from a resume by whether this is null,
     * and destroyApp clears it.
     */
    public static RollIt app = null;

    // Creates the canvas on the first start; on subsequent calls
    // just resumes the canvas.
    public void startApp() throws MIDletStateChangeException
    {
        // Only the first start builds the canvas and makes it current.
        if (app == null)
        {
            app = this;
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
        }
        else
        {
            screen.resume();
        }
    }

    // Suspends the canvas.
    public void pauseApp()
    {
        screen.pause();
    }

    public void destroyApp(boolean conditional)
    {
        // Tear down the canvas before clearing the reference.
        if (screen != null)
        {
            screen.shutdown();
        }
        app = null;
    }

    public final void exit()
    {
        // Shut everything down, then notify the platform.
        destroyApp(true);
        notifyDestroyed();
    }
}
