import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet
{
    public GloftCHUK()
    {
        // Assigned before the engine is built, so the static instance is already set while its
        // constructor runs.
        instance = this;
        engine = new GameEngine();
    }

    public void startApp()
    {
        engine.start();
    }

    public void pauseApp()
    {
        GameEngine.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        GameEngine.destroy();
        // Called last, after GameEngine.destroy() returns, to tell the platform the MIDlet has
        // finished.
        notifyDestroyed();
    }

    private GameEngine engine;
    static final long _id = -1L;
    static GloftCHUK instance;
}
