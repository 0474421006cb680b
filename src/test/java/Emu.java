import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode inside the test JVM (one emulator per JVM;
 * surefire forks one JVM per test class). Keys, pointer and frames go through the emulator itself.
 */
public final class Emu {
    public static final String MIDLET = "Realio";
    public static final long TIMEOUT = 10000;
    private static final File BASE = new File(System.getProperty("basedir", System.getProperty("user.dir")));

    private static MIDlet midlet;
    private static List<String> lastArgs;
    private static volatile int frames;
    private static volatile int[] pixels;
    private static volatile int width, height;
    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the MIDlet with a fresh in-memory record store; props are key, value pairs. */
    public static void start(String... props) {
        launch(Arrays.asList("--rms", "memory"), props);
    }

    /** Starts with the file record store (user.home/.microemulator/suite-null, kept between starts). */
    public static void startFileRms(String... props) {
        launch(Arrays.asList("--rms", "file"), props);
    }

    /**
     * Starts the MIDlet: headlessArgs (e.g. --rms file, --device x.xml) are passed to Headless as
     * they are, then (unless they name a class loader) --appclassloader system, then
     * --propertiesjad FILE MIDLET. The application properties are the project manifest overlaid
     * with props (key, value pairs; a null value drops the key). Returns once the MIDlet has set
     * a displayable. With "--appclassloader", "relaxed", "--appclasspath", "target/classes" each
     * start loads fresh game classes (fresh statics; reach them through gameClass and get).
     */
    public static void launch(List<String> headlessArgs, String... props) {
        if (lastArgs == null) {
            hookErrors();
        }
        List<String> args = new ArrayList<String>(headlessArgs);
        if (!args.contains("--appclassloader")) {
            args.addAll(Arrays.asList("--appclassloader", "relaxed", "--appclasspath", "target/classes"));
        }
        args.addAll(Arrays.asList("--propertiesjad", writeJad(props).getPath(), MIDLET));
        lastArgs = new ArrayList<String>(headlessArgs);
        frames = 0;
        pixels = null;
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(MIDLET)) {
            throw new IllegalStateException(MIDLET + " did not start; errors: " + errors);
        }
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(img -> grab(img));
        await("the MIDlet sets a displayable", 30000, () -> current() != null);
    }

    private static void hookErrors() {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                // A MIDlet class loader logs (harmlessly) each thread started from a MIDlet's own thread.
                if (e.getLevel() == LoggingEvent.ERROR && !String.valueOf(e.getMessage()).contains("Creating thread with no MIDlet context")) {
                    errors.add(e.getMessage() + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable x) {
                errors.add(t.getName() + ": " + x);
                x.printStackTrace();
            }
        });
    }

    /** Ends the running MIDlet (destroyApp(true), as on closing the emulator), then starts it again. */
    public static void restart(String... props) {
        destroy();
        launch(lastArgs, props);
    }

    /** Calls destroyApp(true) on the MIDlet, in this thread. Its threads are not stopped. */
    public static void destroy() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes the file record stores of class-path MIDlets (call before startFileRms for a fresh one). */
    public static void wipeFileRms() {
        delete(new File(Config.getConfigPath(), "suite-null"));
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }

    private static File writeJad(String... props) {
        try {
            Manifest m = new Manifest();
            File mf = new File(BASE, "src/main/resources/META-INF/MANIFEST.MF");
            if (mf.exists()) {
                InputStream in = new FileInputStream(mf);
                m.read(in);
                in.close();
            }
            Attributes a = m.getMainAttributes();
            a.putValue("Manifest-Version", "1.0");
            for (int i = 0; i + 1 < props.length; i += 2) {
                if (props[i + 1] == null) {
                    a.remove(new Attributes.Name(props[i]));
                } else {
                    a.putValue(props[i], props[i + 1]);
                }
            }
            File dir = new File(BASE, "target");
            dir.mkdirs();
            File jad = File.createTempFile("app", ".jad", dir);
            jad.deleteOnExit();
            OutputStream out = new FileOutputStream(jad);
            m.write(out);
            out.close();
            return jad;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** A game class as the running MIDlet sees it (differs from the test's own only with a MIDlet class loader). */
    public static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        if (da == null) {
            throw new IllegalStateException("the MIDlet has no display (not started or destroyed)");
        }
        return da;
    }

    /** The current displayable, or null before the MIDlet has set one. */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T current() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : (T) da.getCurrent();
    }

    /** Waits until cond holds; fails with what (and any logged emulator errors) after timeoutMs. */
    public static void await(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out (" + timeoutMs + " ms) waiting until " + what + "; errors: " + errors);
            }
            sleep(10);
        }
    }

    /** await with the default timeout, TIMEOUT. */
    public static void await(String what, BooleanSupplier cond) {
        await(what, TIMEOUT, cond);
    }

    /** Waits until every event queued so far (keys, pointer, repaint, callSerially) has been handled. */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> done.countDown());
        try {
            if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("event queue did not drain; errors: " + errors);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void press(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    /** Press and release, then sync: the canvas's keyPressed and keyReleased have run on return. */
    public static void key(int code) {
        press(code);
        release(code);
        sync();
    }

    /**
     * Pointer press and release at canvas coordinates x, y, then sync. For drags use
     * display().pointerPressed / pointerDragged / pointerReleased, then sync().
     */
    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    private static void grab(MutableImage img) {
        BufferedImage b = (BufferedImage) ((J2SEMutableImage) img).getImage();
        int w = b.getWidth(), h = b.getHeight();
        int[] p = b.getRGB(0, 0, w, h, null, 0, w);
        width = w;
        height = h;
        pixels = p;
        frames++;
    }

    /** Waits until n more frames have been painted. */
    public static void awaitFrames(int n) {
        final int target = frames + n;
        await(n + " more frame(s) are painted", () -> frames >= target);
    }

    /** Pixel of the last painted frame as 0xRRGGBB (full screen: canvas coordinates). */
    public static int pixel(int x, int y) {
        int[] p = pixels;
        if (p == null) {
            throw new IllegalStateException("no frame painted yet");
        }
        return p[y * width + x] & 0xFFFFFF;
    }

    /** Error-level emulator log lines and uncaught exceptions of any thread so far. */
    public static List<String> errors() {
        return errors;
    }

    /** Type of the game's current screen (GameCanvas.currentScreen.type), or -1 without one. */
    public static int screen() {
        Object s = get(current(), "currentScreen");
        return s == null ? -1 : ((Integer) get(s, "type")).intValue();
    }

    /** Waits until the game shows screen type. */
    public static void awaitScreen(final int type) {
        await("screen " + type + " shows (now " + screen() + ")", 20000, () -> screen() == type);
    }

    /**
     * Reads a field (any access) by a dotted path; target is an object or, for static fields,
     * a Class. Example: get(Emu.current(), "menu.selected").
     */
    public static Object get(Object target, String path) {
        Object o = target;
        for (String name : path.split("\\.")) {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = null;
            for (Class<?> k = c; f == null && k != null; k = k.getSuperclass()) {
                for (Field d : k.getDeclaredFields()) {
                    if (d.getName().equals(name)) {
                        f = d;
                    }
                }
            }
            if (f == null) {
                throw new IllegalArgumentException("no field " + name + " in " + c.getName());
            }
            try {
                f.setAccessible(true);
                o = f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return o;
    }

    /**
     * Runs main of the given class in a fresh JVM with this JVM's class path, user.home and
     * headless mode (so a file record store written here is seen there), and returns its exit
     * code; its output is copied to System.out afterwards. The emulator does not exit by itself:
     * that main must end with System.exit.
     */
    public static int runJvm(Class<?> main, long timeoutMs, String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dbasedir=" + BASE.getPath(),
                "-Djava.awt.headless=true",
                main.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = new File(BASE, "target/" + main.getName() + "-jvm.log");
        try {
            Process p = new ProcessBuilder(cmd).directory(BASE).redirectErrorStream(true).redirectOutput(log).start();
            boolean ended = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!ended) {
                p.destroyForcibly().waitFor();
            }
            System.out.print(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            if (!ended) {
                throw new AssertionError(main.getName() + " did not end in " + timeoutMs + " ms");
            }
            return p.exitValue();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
