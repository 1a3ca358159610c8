/*
 * Drives the real game under Robolectric from the main menu to screen 16, then checks that its
 * left soft key finishes the activity, starts a view intent for a fixed localhost address and
 * leaves no MIDlet suite started. Droid supplies the start, key and wait helpers, and stopGame
 * ends the game's thread and music because Robolectric keeps the game's statics from one test to
 * the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.lannonia.droidbridge.app.DroidBridge;
import com.minotra.lovepairs.LovePairs_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The link page's exit opens the descriptor's WAP-LINK in the phone's browser and ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AndroidLinkTest {

    @Test
    public void theLinkPageOpensTheLinkAsAViewIntentAndFinishesTheActivity() {
        LovePairs_Activity activity = Droid.startGame();
        Droid.bootToMenu(false, false);
        Droid.key(KeyEvent.KEYCODE_DPAD_UP);
        Droid.key(KeyEvent.KEYCODE_DPAD_UP);
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(16);
        // Checked before the soft key, so the finish seen below comes from that key and not from
        // the menu navigation.
        assertFalse(activity.isFinishing());
        Droid.key(KeyEvent.KEYCODE_SOFT_LEFT);
        // The game acts on the key on its own thread, so the finish is polled for instead of
        // asserted at once.
        Droid.waitFor("the activity to finish", activity::isFinishing);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/lovepairs", view.getDataString());
        assertFalse(DroidBridge.isMIDletSuiteStarted());
        Droid.stopGame();
    }
}
