import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.minotra.lovepairs.LovePairs_Activity;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AndroidAppTest {

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void theActivityStartsTheGameWhichPaintsAndTakesKeys() {
        long t0 = System.currentTimeMillis();
        ActivityController<LovePairs_Activity> controller = Robolectric.buildActivity(LovePairs_Activity.class).setup();
        waitFor("the canvas", () -> MainMidlet.canvas != null && Display.getDisplay(MainMidlet.instance).getCurrent() == MainMidlet.canvas);
        waitFor("the language list", () -> MainMidlet.canvas.screen == 17);
        assertNotNull(MainMidlet.canvas.board);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        waitFor("the warning", () -> MainMidlet.canvas.screen == 21);
        System.err.println("TOOK " + (System.currentTimeMillis() - t0));
    }
}
