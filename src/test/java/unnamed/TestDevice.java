/*
 * Builds a headless MicroEmulator environment once per JVM so MIDP classes work in plain JUnit: an
 * EmulatorContext with a no-UI display, J2SE input, display and fonts, a Common set as the
 * emulator, an in-memory record store, the default device and a dummy current MIDlet. init is
 * synchronized and checks done, so test classes may each call it and only the first call does the
 * setup.
 */
package unnamed;

import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import javax.microedition.midlet.MIDlet;

/**
 * Sets up MicroEmulator's default device headless (as org.microemu.app.Headless does, without starting a
 * MIDlet), so Font, Image.createImage (resources from the test classpath) and RecordStore (in memory) work in tests.
 */
public final class TestDevice {

    /**
     * Set only as the last step, so if the setup throws, a later call tries it all again.
     */
    private static boolean done;

    private TestDevice() {
    }

    public static synchronized void init() {
        if (done) {
            return;
        }
        // Set first, ahead of the J2SE display and font classes built below, so they run without a
        // screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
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

            public InputStream getResourceAsStream(String name) {
                // Prefixes a slash so a relative name resolves from the root of the test classpath
                // rather than from this class's package.
                return TestDevice.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                // Requests to open a URL are refused.
                return false;
            }
        };
        Common common = new Common(context);
        MIDletBridge.setMicroEmulator(common);
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // Initialized against common before it is installed, so the record store has its emulator
        // once the game opens a RecordStore.
        rms.init(common);
        common.setRecordStoreManager(rms);
        try {
            common.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            // The IOException from loading the device is rethrown unchecked, so init needs no
            // throws clause; done stays false.
            throw new IllegalStateException(e.toString());
        }
        // J2SEDeviceDisplay loads Image.createImage(path) through the current MIDlet's class: a dummy one here.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        done = true;
    }
}
