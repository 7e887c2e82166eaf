/*
 * Starts the built jar in MicroEmulator with no window, picks it from the launcher's list as a
 * user would, and then checks the canvas it shows, its loop threads and its image cache. All three
 * tests share one MIDlet, started once in startFromLauncher, and they run in name order, so job1
 * sees it running, job2 pauses and restarts it, and job3 destroys it last. Loop threads are
 * counted from live stack traces, and cached images are counted by reading the renderer's cache
 * table through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/* Jobs 1-3: the built jar hosted in-process by MicroEmulator with no window, started from its
 * launcher as a user starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftCHUKIT {
    /**
     * Shared by every test: the emulator core and the MIDlet that its launcher started.
     */
    private static Common common;
    private static MIDlet midlet;

    @BeforeClass
    public static void startFromLauncher() throws InterruptedException {
        common = new Common(Host.context());
        // Same device file as Host.startDevice, which gives the 240x320 screen that job1 asserts.
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--device", Host.DEVICE,
                "target/GloftCHUK.jar")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(false);
        Launcher launcher = common.getLauncher();
        // The launcher shows the jar's MIDlets as a List; the test expects GloftCHUK first and
        // selects it with the list's select command.
        List midlets = (List) shown(launcher);
        assertEquals("GloftCHUK", midlets.getString(0));
        launcher.commandAction(List.SELECT_COMMAND, midlets);
        // Once the entry is selected, the launcher reports the MIDlet it started.
        midlet = common.getLauncher().getCurrentMIDlet();
        assertEquals("GloftCHUK", midlet.getClass().getName());
    }

    // Display.setCurrent takes effect on the host's event thread.
    private static Displayable shown(MIDlet shownBy) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about 5 seconds; if nothing is shown by then,
        // it returns null and the caller fails on it.
        for (int wait = 0; wait < 100 && Display.getDisplay(shownBy).getCurrent() == null; wait++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(shownBy).getCurrent();
    }

    private static int runningLoops() {
        int loops = 0;
        // Counts frames of GameEngine.run on every live thread's stack, so each thread that is
        // inside the loop adds one.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameEngine") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }

    private static int loopsAfterAWhile() throws InterruptedException {
        // The 300 ms wait gives a thread that was just started time to enter run before the count.
        Thread.sleep(300);
        return runningLoops();
    }

    private static int cachedImages() throws Exception {
        // Goes through the MIDlet's own class loader to reach the RichTextRenderer class that the
        // MIDlet draws with, then reads that class's static cacheOwners table.
        Field owners = midlet.getClass().getClassLoader().loadClass("RichTextRenderer").getDeclaredField("cacheOwners");
        owners.setAccessible(true);
        int cached = 0;
        // Each non-null owner in any set counts as one cached image.
        for (Object[] set : (Object[][]) owners.get(null)) {
            for (Object owner : set) {
                cached += owner == null ? 0 : 1;
            }
        }
        return cached;
    }

    @Test
    public void job1StartShowsTheNameCentredOnTheEnginesCanvas() throws Exception {
        Canvas canvas = (Canvas) shown(midlet);
        assertEquals("GameEngine", canvas.getClass().getName());
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(1, loopsAfterAWhile());

        Image screen = Image.createImage(240, 320);
        // paint is protected, so it is made accessible; invoking the Canvas method dispatches to
        // GameEngine's override.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // on the host's event thread, as MIDP serialises paints, so that no loop's paint runs beside it
        FutureTask<Object> painted = new FutureTask<Object>(() -> paint.invoke(canvas, screen.getGraphics()));
        Display.getDisplay(midlet).callSerially(painted);
        // get blocks until the paint has finished and rethrows anything it threw.
        painted.get();
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int left = 240;
        int right = -1;
        int top = 320;
        int bottom = -1;
        // Every pixel must be black or white; the box grows over the white ones, with right and
        // bottom inclusive.
        for (int i = 0; i < pixels.length; i++) {
            int colour = pixels[i] & 0xFFFFFF;
            assertTrue(colour == 0 || colour == 0xFFFFFF);
            if (colour != 0) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        }
        assertTrue("ink drawn", right >= 0);
        // Adding 1 before halving turns the inclusive right edge into the true midpoint: ink from
        // 100 to 139 gives (100 + 139 + 1) / 2 = 120, the screen's centre.
        assertEquals(120, (left + right + 1) / 2);
        assertEquals(160, (top + bottom + 1) / 2);
        // Drawing the name has filled the image cache, which job3 expects to be empty after
        // destroy.
        assertTrue(cachedImages() > 0);
    }

    @Test
    public void job2PauseStopsTheLoopAndStartRunsOneAgain() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        // No wait before this count: the test expects the loop to be gone as soon as pauseApp
        // returns.
        assertEquals(0, runningLoops());
        access.startApp();
        // A second startApp while a loop runs must not add another loop.
        access.startApp();
        assertEquals(1, loopsAfterAWhile());
        access.pauseApp();
        access.startApp();
        assertEquals(1, loopsAfterAWhile());
    }

    @Test
    public void job3DestroyStopsTheLoopAndReleasesTheCache() throws Exception {
        // destroyApp(true) is expected to stop the loop, empty the cache and hand the screen back,
        // so that the launcher is the current MIDlet again.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertEquals(0, runningLoops());
        assertEquals(0, cachedImages());
        assertSame(common.getLauncher(), common.getLauncher().getCurrentMIDlet());
    }
}
