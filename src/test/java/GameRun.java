import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the README's start command does, but on MicroEmulator's headless device, in
 * a class loader of its own, so that each run is a fresh start of the program. Record stores are
 * files under the given home folder, so a second run on the same folder is the next start.
 */
final class GameRun implements AutoCloseable {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    ClassLoader loader;

    GameRun(File home, int width, int height, String descriptor) throws Exception {
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // MicroEmulator's Display.getDisplay is not synchronized: when startApp and the game's loop
        // thread first ask for it at the same moment, each makes its own Display and the loop never
        // sees the canvas current. A new JVM's first start is too slow to meet that; a later start in
        // this JVM may, and then the program is started once more.
        for (int attempt = 1;; attempt++) {
            loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                    (Object) new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice",
                            "" + width, "" + height, "--propertiesjad", descriptor, "MainMidlet"});
            try {
                waitFor("the canvas on the display", 10000, () -> stat("MainMidlet", "canvas") != null && current() == canvas());
                break;
            } catch (AssertionError e) {
                close();
                if (attempt == 3) {
                    throw e;
                }
            }
        }
        // the first paint reads CONFIG.txt; a key before it would pick a language not yet listed
        waitFor("the first paint", () -> {
            int count = (Integer) stat("CardMatchCanvas", "languageCount");
            return count > 0 && ((String[]) stat("CardMatchCanvas", "languageFiles"))[count - 1] != null;
        });
    }

    GameRun(File home, int width, int height) throws Exception {
        this(home, width, height, "src/main/resources/LovePairs.jad");
    }

    Object canvas() {
        return stat("MainMidlet", "canvas");
    }

    int screen() {
        return (Integer) get(canvas(), "screen");
    }

    int state() {
        return (Integer) get(canvas(), "state");
    }

    Object stat(String cls, String name) {
        try {
            return field(loader.loadClass(cls), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void setStat(String cls, String name, Object value) {
        try {
            field(loader.loadClass(cls), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object obj, String name, Object value) {
        try {
            field(obj.getClass(), name).set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object obj, String name, Object... args) {
        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj instanceof Class ? null : obj, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A key press and release on the current screen: the game canvas, or the score tables. */
    void key(int keyCode) {
        Object target = current();
        call(target, "keyPressed", keyCode);
        call(target, "keyReleased", keyCode);
        pause(120);
    }

    void tap(int x, int y) {
        Object target = current();
        call(target, "pointerPressed", x, y);
        call(target, "pointerReleased", x, y);
        pause(120);
    }

    Object current() {
        try {
            Class<?> display = loader.loadClass("javax.microedition.lcdui.Display");
            Object midlet = stat("MainMidlet", "instance");
            Object d = display.getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
            return display.getMethod("getCurrent").invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    void waitFor(String what, long timeout, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(50);
        }
    }

    void waitScreen(int screen) {
        waitFor("screen " + screen + " (now " + screen() + ")", () -> screen() == screen);
    }

    /** From the start to the main menu: the first language, the warning, the sound question. */
    void bootToMenu(boolean sound) {
        skipLogos();
        waitScreen(17);
        key(FIRE);
        waitScreen(21);
        key(LEFT_SOFT);
        waitScreen(15);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        skipLogos();
        waitScreen(1);
    }

    /** FIRE on a logo or splash page ends it, as a player would skip it. */
    void skipLogos() {
        for (int s = screen(); s == 0 || s == 19 || s == 20; s = screen()) {
            key(FIRE);
            int from = s;
            waitFor("the page after " + from, () -> screen() != from);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the canvas and score table loops and the music of this run. */
    @Override
    public void close() {
        Object canvas = canvas();
        if (canvas != null) {
            set(canvas, "thread", null);
        }
        Object menu = stat("MainMidlet", "menu");
        if (menu != null) {
            set(menu, "gameThread", null);
        }
        try {
            call(loader.loadClass("MusicPlayer"), "stopPlayer");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
