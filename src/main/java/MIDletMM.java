import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MIDletMM extends MIDlet
{
    public static MIDletMM m_MIDlet;
    private GameCanvas canvas;

    public MIDletMM()
    {
        // Set before startApp, so code that loads resources through m_MIDlet can run.
        m_MIDlet = this;
    }

    public final void startApp()
    {
        // The Display is made here, before the canvas's game thread asks for it: the host makes
        // it on the first call without a lock.
        Display.getDisplay(this);
        // startApp runs again after each pause; the canvas made the first time is kept.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        this.canvas.resume();
    }

    public final void pauseApp()
    {
        this.canvas.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        this.notifyDestroyed();
    }
}
