import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet
{
    public GloftCHUK()
    {
        // Assigned before the engine is built, so the static instance is already set while its
        // constructor runs.
        instance = this;
        engine = new e();
    }

    public void startApp()
    {
        engine.a();
    }

    public void pauseApp()
    {
        e.b();
    }

    public void destroyApp(boolean unconditional)
    {
        e.c();
        // Called last, after e.c() returns, to tell the platform the MIDlet has finished.
        notifyDestroyed();
    }

    private e engine;
    static final long _id = -1L;
    static GloftCHUK instance;
}
