/*
 * Checks the packaged app's manifest, label, icon and target SDK, then starts the activity with
 * the tiny MIDlet's descriptor at three screen configurations to read the canvas size the runtime
 * gives it. It also starts the activity with an unreadable descriptor and with one whose MIDlet
 * class can't be found, and expects the activity to finish without a suite. The Before method
 * resets the statics these starts leave behind, because Robolectric keeps statics between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lannonia.droidbridge.app.DroidBridge;
import com.minotra.lovepairs.LovePairs_Activity;
import com.minotra.lovepairs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's manifest and resources, the MIDlet's screen size, and a suite that can't start (tiny MIDlet). */
@RunWith(RobolectricTestRunner.class)
public class AndroidSuiteTest {
    @Before
    public void newProcess() {
        // display preferences, like the rest of the runtime, start empty in a new process
        DroidBridge.setMIDletPreferences(null);
        // Cleared so that assertCanvasSize waits for the MIDlet this test builds, and so the
        // failing starts can show that no MIDlet was constructed.
        Droid.Tiny.last = null;
    }

    @Test
    public void theManifestLaunchesTheActivityWithItsLabelAndIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        assertEquals(LovePairs_Activity.class.getName(),
                pm.getLaunchIntentForPackage("com.minotra.lovepairs").getComponent().getClassName());
        assertEquals("Love Pairs", app.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(R.drawable.ic, app.getApplicationInfo().icon);
        assertEquals("Love Pairs", app.getString(R.string.app_name));
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 34);
        assertTrue(app.getResources().getDrawable(R.drawable.ic, null).getIntrinsicWidth() > 0);
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp-mdpi")
    public void a480x854ScreenGetsA480x800Canvas() {
        // The 854-high screen is not passed through: the canvas is capped at 480 by 800, the same
        // size the next test's screen gives exactly.
        assertCanvasSize(480, 800);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void a480x800ScreenGetsItsOwnSize() {
        assertCanvasSize(480, 800);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void a240x320ScreenGetsItsOwnSize() {
        assertCanvasSize(240, 320);
    }

    private static void assertCanvasSize(int width, int height) {
        Droid.start("/tiny.jad");
        // Tiny's constructor sets last, so a non-null value means the suite has built the MIDlet;
        // the canvas size is then read from the runtime.
        Droid.waitFor("the tiny MIDlet", () -> Droid.Tiny.last != null);
        assertEquals(width, Droid.Tiny.last.canvas.getWidth());
        assertEquals(height, Droid.Tiny.last.canvas.getHeight());
    }

    @Test
    public void anUnreadableDescriptorOrAMissingMidletClassFinishesTheActivity() {
        // No wait is used: the finish must already be requested by the time start returns from
        // setup.
        assertTrue(Droid.start("/no-such.jad").isFinishing());
        assertFalse(DroidBridge.isMIDletSuiteStarted());
        assertTrue(Droid.start("/nomidlet.jad").isFinishing());
        assertFalse(DroidBridge.isMIDletSuiteStarted());
        assertNull(Droid.Tiny.last);
    }
}
