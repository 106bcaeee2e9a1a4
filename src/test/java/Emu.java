import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: the real MIDlet in MicroEmulator 2.0.4, headless, in the test's JVM, started the way
 * org.microemu.app.Headless starts it (Common.initParams, then initMIDlet) from a JAD and its jar.
 * - Each start makes a new MIDlet class loader that takes the game classes from the MIDlet jar
 *   ("--appclassloader delegating": what is not in the jar, e.g. the stand-ins, comes from the test class
 *   path). So the game's statics start fresh on every start, as on a phone. get/set/call reach them
 *   through that loader; a test must not touch game classes directly while the MIDlet runs.
 * - Record stores live in memory ("--rms memory"): empty on start(), or those of the previous run with
 *   start(jad, true).
 * - stop() destroys the MIDlet and ends its threads (MicroEmulator only interrupts them; the game loops
 *   ignore that, so they are stopped with Thread.stop, which JDK 17 still has).
 * - Each test class gets a JVM of its own (surefire reuseForks=false in midlet.xml): MicroEmulator and the
 *   stand-ins (e.g. org.microemu.cldc.sms.Connection.paid) keep JVM-wide state.
 */
public final class Emu {
    public static final String JAD = "target/GloftKOL3.jad";
    public static final String DEVICE = "org/microemu/device/large/device.xml";
    private static MIDlet midlet;
    private static RecordStoreManager records;

    private Emu() {
    }

    public static void start() {
        start(JAD, false);
    }

    public static void start(String jadPath, boolean keepRecords) {
        // Only one MIDlet at a time: the previous one and its threads end first.
        stop();
        try {
            // Headless builds its Common in its constructor; taking it this way runs none of
            // Headless's own start-up.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common common = (Common) f.get(new Headless());
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
                    "--appclassloader", "delegating", "--device", DEVICE, jadPath));
            common.initParams(args, new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
            // With no earlier run, keepRecords still starts with empty stores.
            if (keepRecords && records != null) {
                common.setRecordStoreManager(records);
            }
            // Remembered so that the next start(jad, true) can reuse these stores.
            records = common.getRecordStoreManager();
            common.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // A MicroEmulator class as the current MIDlet counts as a failed start.
        Assert.assertFalse("MIDlet did not start: " + midlet,
                midlet == null || midlet.getClass().getName().startsWith("org.microemu"));
        // after a few reflective calls on game classes the JDK defines accessor classes under the MIDlet's
        // loader; their base classes must come from the JDK, not be loaded again by that loader
        for (String base : new String[] {"MethodAccessorImpl", "ConstructorAccessorImpl",
                "SerializationConstructorAccessorImpl"}) {
            ((MIDletClassLoader) midlet.getClass().getClassLoader()).disableClassPreporcessing("jdk.internal.reflect." + base);
        }
    }

    @SuppressWarnings("deprecation") // Thread.stop
    public static void stop() {
        if (midlet == null) {
            return;
        }
        try {
            // destroyApp(true) is unconditional: the MIDlet may not refuse.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable t) {
            // a failing destroyApp still ends the run
        }
        // Reached even when destroyApp threw, so the context never outlives the run.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        // Cleared before the threads stop, so a second stop returns at once and display() fails
        // until the next start.
        midlet = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The calling thread is skipped, so stop never ends itself.
            if (t instanceof MIDletThread && t != Thread.currentThread()) {
                try {
                    t.stop();
                } catch (UnsupportedOperationException e) {
                    // Where Thread.stop is unsupported, interrupt is all that is left, and the
                    // game loops ignore it.
                    t.interrupt();
                }
            }
        }
    }

    private static DisplayAccess display() {
        Assert.assertNotNull("MIDlet not started", midlet);
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** keyPressed + keyReleased, then lets a few frames run. */
    public static void press(int keyCode) {
        down(keyCode);
        up(keyCode);
        // 100 ms lets the game's frames take the press before the caller goes on.
        sleep(100);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls c until it answers true; fails the test after ms (an exception counts as "not yet"). */
    public static void waitFor(Callable<Boolean> c, long ms) {
        // The condition is tried at least once, even with ms 0.
        long end = System.currentTimeMillis() + ms;
        Exception last = null;
        while (true) {
            try {
                if (Boolean.TRUE.equals(c.call())) {
                    return;
                }
            } catch (Exception e) {
                // Kept as the cause of the timeout error, so a condition that only threw shows
                // why.
                last = e;
            }
            // Checked after the call, so a condition that turns true right at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms", last);
            }
            sleep(20);
        }
    }

    /** A game class as the running MIDlet sees it. */
    public static Class<?> type(String className) {
        Assert.assertNotNull("MIDlet not started", midlet);
        try {
            // Initialized through the MIDlet's loader, so these are the statics the running game
            // uses, not copies from the test class path.
            return Class.forName(className, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String className, String name) throws NoSuchFieldException {
        // Superclasses are searched too; a field in the nearest class wins over one of the same
        // name higher up.
        for (Class<?> c = type(className); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(className + "." + name);
    }

    public static Object get(String className, String field) {
        try {
            // Static fields only: Field.get(null) on an instance field throws
            // NullPointerException, which is not caught here.
            return field(className, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String className, String field, Object v) {
        try {
            field(className, field).set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the static method of that name and argument count; its exceptions are thrown as they are. */
    public static Object call(String className, String method, Object... args) {
        for (Class<?> c = type(className); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only; among overloads of the same count, the
                // first one found is called.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        // A method handle throws the method's own exception, where Method.invoke
                        // would wrap it in InvocationTargetException.
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + className + "." + method + " with " + args.length + " arguments");
    }

    public static Object current() {
        return display().getCurrent();
    }

    /** A copy of what the display shows now (240x320; null before the first paint). */
    public static BufferedImage screen() {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (shown == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A copy, so later paints do not change the returned image.
        copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        return copy;
    }

    private static int wrapper(String field) {
        return ((Integer) get("SmsWrapperCanvas", field)).intValue();
    }

    /** From a fresh start: language EN, "Play demo" in the gate menu, then the demo-info page, as a player does. */
    public static void playDemo() {
        start();
        waitFor(() -> wrapper("state") == 2, 20000); // language list, EN first
        press(-5);
        waitFor(() -> wrapper("state") == 4, 5000); // main menu
        // At most five DOWN presses to reach item 3; if it never comes up, the select below takes
        // whatever is under the cursor.
        for (int i = 0; i < 5 && ((int[]) get("SmsWrapperCanvas", "menuItems"))[wrapper("menuCursor")] != 3; i++) {
            int cursor = wrapper("menuCursor");
            press(-2);
            // Each press is awaited until the cursor moves, so the next one is not taken in the
            // same frame.
            waitFor(() -> wrapper("menuCursor") != cursor, 5000);
        }
        press(-5); // Play demo
        waitFor(() -> wrapper("state") == 17, 5000); // demo info page
        press(-5);
        waitFor(() -> current().getClass().getName().equals("GameCanvas"), 60000);
    }
}
