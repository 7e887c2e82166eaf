/*
 * Builds a MicroEmulator context that pairs a display component which opens no window with J2SE
 * input, display and font pieces. GloftCHUKIT passes this context to the emulator core to host the
 * jar, while RichTextRendererTest calls startDevice so that lcdui images can be made without any
 * MIDlet running.
 */
import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/* MicroEmulator without a window, for the tests. */
final class Host {
    /**
     * Device file used by both hosts; it defines the 240x320 screen that the tests assert.
     */
    static final String DEVICE = "org/microemu/device/large/device.xml";

    static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Looks a resource up through the class of whichever MIDlet is current at the time of
            // the call.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Every request to hand a URL to the platform is refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
    }

    // The 240x320 device, so that lcdui images can be made and drawn into.
    static void startDevice() {
        J2SEDevice device = new J2SEDevice();
        device.init(context(), DEVICE);
        // Registering the device makes it the one that lcdui calls such as Image.createImage run
        // against.
        DeviceFactory.setDevice(device);
    }
}
