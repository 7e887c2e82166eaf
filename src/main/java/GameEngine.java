import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/* The engine: a full-screen canvas that runs the game loop on its own thread and draws the
 * MIDlet's name in the sprite font.
 */
final class GameEngine extends Canvas implements Runnable {
    // the running loop's thread; null while no loop runs
    private static volatile Thread loop;

    GameEngine() {
        setFullScreenMode(true);
        RichTextRenderer.initImageCache();
        GameWorld.mainRenderer = new RichTextRenderer();
        // The font data is parsed from offset 0 of the resource.
        GameWorld.mainRenderer.load(readResource("/font.bin"), 0);
        // Bytes 33 to 126 map to modules 1 to 94 of frame 0; module 0 is the space.
        byte[] charToGlyph = new byte[256];
        for (int c = 33; c <= 126; c++) {
            charToGlyph[c] = (byte) (c - 32);
        }
        GameWorld.mainRenderer.charToGlyph = charToGlyph;
    }

    /**
     * Reads the whole resource into memory, 1024 bytes at a time; an IOException becomes a
     * RuntimeException carrying only its text.
     */
    private byte[] readResource(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Shows the canvas and starts the loop, unless one runs already.
     */
    final void start() {
        Display.getDisplay(GloftCHUK.instance).setCurrent(this);
        // A second start while the loop runs only shows the canvas again.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the loop and waits for its thread to end, so no two loops ever run at a time and no
     * paint that the loop asked for is still waiting.
     */
    static void pause() {
        // The field is cleared before the join so that run's next check sees it no longer owns the
        // loop and returns.
        Thread running = loop;
        loop = null;
        if (running != null) {
            try {
                running.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    static void destroy() {
        pause();
        // Released only after the loop has ended, so no paint it asked for draws from a released
        // cache.
        RichTextRenderer.releaseImageCache();
    }

    public void run() {
        // Ends once pause clears the field or another thread is stored in it.
        while (loop == Thread.currentThread()) {
            repaint();
            // waits until the host has served the paint, so none is left when the loop ends
            serviceRepaints();
            try {
                // About 50 ms between frames, on top of the paint's own time.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        GameWorld.mainGraphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 3 centres the name on the screen: (120, 160) on 240x320.
        GameWorld.mainRenderer.drawText(g, GloftCHUK.instance.getAppProperty("MIDlet-Name").getBytes(),
                getWidth() >> 1, getHeight() >> 1, 3);
    }
}
