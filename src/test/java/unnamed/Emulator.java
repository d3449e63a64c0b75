package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;

/**
 * Runs the game MIDlet in MicroEmulator 2.0.4 with no display (default device: a full-screen canvas is
 * 176x220). startApp runs on the caller's thread inside start(); keys reach Canvas.keyPressed later, on the
 * emulator's event thread, and paints come from there too: check their effects with waitFor.
 * Static state: each start loads the MIDlet's classes (all of target/classes) anew in its own emulator
 * class loader, so the game's statics (GameMidlet.instance, GameScreen.canvas, sysTask...) start fresh in
 * every run: a caller resets nothing. The game classes a test names directly (GameMidlet.instance in test
 * code) are other copies the running game never uses: reach its statics by reflection on gameClass(name).
 */
public final class Emulator {
    /** How long press() holds a key: about one or two game frames (42/74 ms). */
    public static final long KEY_MS = 60;
    static { // AWT must not look for X even when DISPLAY is set (it fails if that X is unreachable)
        System.setProperty("java.awt.headless", "true");
    }
    private volatile BufferedImage frame;
    private MIDletAccess access;
    /** Set when the host has heard the MIDlet's notifyDestroyed. */
    public volatile boolean ended;

    /** Starts the game with its record stores (store.rs files) in storeDir; returns after startApp. */
    public static Emulator start(final File storeDir) {
        final String midletClass = "unnamed.GameMidlet";
        final Emulator e = new Emulator();
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            // The emulator draws into the same image again, so each frame is copied out.
            public void repaintInvoked(MutableImage img) { // after each whole paint: keep a copy
                BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                // The device is a J2SEDevice, so its mutable images are J2SEMutableImage.
                b.getGraphics().drawImage(((J2SEMutableImage) img).getImage(), 0, 0, null);
                e.frame = b;
            }
        });
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are read through the MIDlet's own class, and so through its class
                // loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        MIDletBridge.clear(); // drops what a failed earlier run left registered
        Common common = new Common(context) { // else a MIDlet's notifyDestroyed() starts the launcher MIDlet
            protected void startLauncher(MIDletContext c) { }
            public void notifyDestroyed(MIDletContext c) {
                // Set before the emulator handles the end, so a waiting test sees it even if super
                // fails.
                e.ended = true;
                super.notifyDestroyed(c);
            }
        };
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return storeDir; }
        });
        try { // a new device each run: initParams keeps an existing one, which paints to the old screen
            common.setDevice(DeviceImpl.create(context, Common.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                    J2SEDevice.class));
        } catch (IOException x) { throw new UncheckedIOException(x); }
        // Given a class name, the emulator loads it from its class-path root in a new class loader.
        common.initParams(new ArrayList<>(Arrays.asList("--logCallLocation", "false", midletClass)), null,
                J2SEDevice.class);
        common.initMIDlet(true); // calls startApp; logs (does not throw) what startApp throws
        e.access = MIDletBridge.getMIDletAccess();
        // startApp errors are only logged, so a failed start shows here as no MIDlet or the wrong
        // one.
        if (e.access == null || !e.access.midlet.getClass().getName().equals(midletClass))
            throw new AssertionError(midletClass + " did not start (see the emulator's log above)");
        return e;
    }

    public void press(int keyCode) {
        // A press lasts KEY_MS, long enough for the game to see the key in at least one frame.
        down(keyCode);
        sleep(KEY_MS);
        up(keyCode);
    }

    /** A press that follows a release of the same key too soon is taken as a repeat: leave a gap. */
    public void down(int keyCode) {
        access.getDisplayAccess().keyPressed(keyCode);
    }

    public void up(int keyCode) {
        access.getDisplayAccess().keyReleased(keyCode);
    }

    /** The last whole frame painted (a copy that later paints leave alone); waits for the first one. */
    public BufferedImage screen() {
        // Throws after 5 s if nothing has been painted.
        waitFor(() -> frame != null, 5000);
        return frame;
    }

    /** Resizes the display as the emulator's Resize does: the device's display rectangle, then sizeChanged. */
    public void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(
                new Rectangle(0, 0, width, height));
        // The new rectangle has to be in place before sizeChanged, which reads the new size from
        // it.
        access.getDisplayAccess().sizeChanged();
    }

    /** A class as the running game sees it (with its statics), e.g. gameClass("unnamed.GameScreen"). */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        // With initialize set to true, the class's statics are set up in the game's loader if they
        // were not already.
        return Class.forName(name, true, access.midlet.getClass().getClassLoader());
    }

    /** A static field of the running game. */
    public Object get(String cls, String field) throws Exception {
        java.lang.reflect.Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void set(String cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of a game object. */
    public static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** Calls a static method of the running game, found by name and argument count. */
    public Object call(String cls, String method, Object... args) throws Exception {
        // The first method with the name and argument count is called. Boxed int arguments are
        // unwrapped by invoke.
        for (java.lang.reflect.Method m : gameClass(cls).getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(cls + "." + method);
    }

    /** destroyApp(true) (which also stops the display's threads), then waits up to 3 s for the MIDlet's threads. */
    public void stop() {
        try {
            access.destroyApp(true);
        } catch (Exception x) {
            throw new AssertionError("destroyApp failed", x);
        } finally {
            DisplayAccess d = access.getDisplayAccess(); // still set only if destroyApp threw
            if (d != null) d.clean();
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
            MIDletBridge.clear();
            DeviceFactory.getDevice().getInputMethod().dispose(); // ends its InputMethodThread
        }
        // one may wait on a paint never served: the emulator's interrupt, 5 s on, ends the next test's MIDlet
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof MIDletThread) { // what the game's new Thread(...) became
                t.interrupt();
                // At least 1 ms, since join(0) would wait with no limit once the deadline has
                // passed.
                try { t.join(Math.max(1, end - System.currentTimeMillis())); } catch (InterruptedException x) { }
            }
    }

    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // Polls every 20 ms and fails the test on the timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        // Keeps the interrupt flag for the caller instead of losing it.
        try { Thread.sleep(ms); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
    }
}
