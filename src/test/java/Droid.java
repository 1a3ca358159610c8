/*
 * Holds the activity controller that Robolectric builds for LovePairs_Activity, together with the
 * helpers the Android tests use against it. start builds and sets up the activity with an optional
 * descriptor extra, key sends presses to it, and waitFor polls game state while it drains the main
 * looper. The game runs on its own threads, so each helper that changes state idles or waits for
 * the result. stopGame and setField let tests reset the statics that Robolectric keeps loaded
 * between tests.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.lannonia.droidbridge.app.MIDLetManager;
import com.minotra.lovepairs.LovePairs_Activity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Android start under Robolectric: the activity, keys, waits, and a tiny MIDlet for suite-only jobs. */
final class Droid {
    /**
     * Replaced by each start; key, screenshots and the pause tests reach the current activity
     * through it.
     */
    static ActivityController<LovePairs_Activity> controller;

    /** Starts LovePairs_Activity; descriptor null means the game's own. */
    static LovePairs_Activity start(String descriptor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LovePairs_Activity.class);
        if (descriptor != null) {
            intent.putExtra(MIDLetManager.EXTRA_DESCRIPTOR, descriptor);
        }
        // setup() takes the activity through create, start and resume, so the MIDlet suite may
        // already be starting when this returns.
        controller = Robolectric.buildActivity(LovePairs_Activity.class, intent).setup();
        return controller.get();
    }

    /** The game, up to its canvas on the display. */
    static LovePairs_Activity startGame() {
        LovePairs_Activity activity = start(null);
        // Both conditions are needed: the canvas existing is not enough, because the game must
        // also have made it current on the display.
        waitFor("the game's canvas", () -> MainMidlet.canvas != null
                && Display.getDisplay(MainMidlet.instance).getCurrent() == MainMidlet.canvas);
        return activity;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Thirty seconds overall; after that the assert fails the test with the awaited thing
        // named, so a stuck game can't hang the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    static void idle(long ms) {
        // The main looper is drained before and after the sleep, so work that the game's threads
        // post to it during the sleep also runs before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int screen() {
        // Reads the game's static canvas directly, so it needs startGame to have returned first.
        return MainMidlet.canvas.screen;
    }

    static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** An Android key press and release on the activity, as the phone's keys give them. */
    static void key(int keyCode) {
        Activity activity = controller.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // 120 ms gives the game's thread time to act on the key before the next step.
        idle(120);
    }

    /** From the logos to the main menu: the first or second language, the warning, the sound question. */
    static void bootToMenu(boolean second, boolean sound) {
        skipLogos();
        waitScreen(17);
        if (second) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitScreen(21);
        key(KeyEvent.KEYCODE_SOFT_LEFT);
        waitScreen(15);
        // Left soft on the sound question turns the music on and right soft leaves it off.
        key(sound ? KeyEvent.KEYCODE_SOFT_LEFT : KeyEvent.KEYCODE_SOFT_RIGHT);
        skipLogos();
        waitScreen(1);
    }

    static void skipLogos() {
        // Screens 0, 19 and 20 are pressed through one at a time, and the loop stops at the first
        // other screen. Each press waits until the screen changes, so a second press is never sent
        // to a page the first one didn't leave.
        for (int s = screen(); s == 0 || s == 19 || s == 20; s = screen()) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            int from = s;
            waitFor("the page after " + from, () -> screen() != from);
        }
    }

    /** Ends the game's loop thread and its music. */
    static void stopGame() {
        if (MainMidlet.canvas != null) {
            // Clearing the thread field is what ends the game's loop; the null check covers a run
            // whose canvas was never built.
            setField(MainMidlet.canvas, "thread", null);
        }
        MusicPlayer.stopPlayer();
    }

    static void setField(Object obj, String name, Object value) {
        try {
            // A Class argument means a static field of that class, set with a null target; any
            // other object means a field declared by its own class, not by a superclass.
            Field f = (obj instanceof Class ? (Class<?>) obj : obj.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj instanceof Class ? null : obj, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A MIDlet that shows one red canvas (src/test/resources/tiny.jad names it). */
    public static class Tiny extends MIDlet {
        /**
         * Volatile because the suite builds and starts the MIDlet on another thread than the test
         * that polls these fields.
         */
        static volatile Tiny last;
        /**
         * A test that needs an empty display at first sets this to false before start;
         * DroidBridgeTest sets it back to true before each test.
         */
        static volatile boolean showAtStart = true;
        final Canvas canvas = new Canvas() {
            @Override
            protected void paint(Graphics g) {
                g.setColor(0xFF0000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        public Tiny() {
            // Set in the constructor, so a test can find the instance the runtime built without
            // going through the suite.
            last = this;
        }

        @Override
        protected void startApp() {
            if (showAtStart) {
                Display.getDisplay(this).setCurrent(canvas);
            }
        }

        @Override
        protected void pauseApp() {
        }

        @Override
        protected void destroyApp(boolean unconditional) {
        }
    }
}
