/*
 * Plays into a running match, then pauses and resumes the activity through Robolectric's
 * controller. After the pause it checks that the game is on screen 10 with the music stopped, and
 * that DroidBridge reports the suite still started but not in the foreground, with no activity.
 * After the resume it checks for the foreground, the same activity and the tune again. musicPlays
 * reads the game's static player and counts only the started state as playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lannonia.droidbridge.app.DroidBridge;
import com.minotra.lovepairs.LovePairs_Activity;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The activity's pause and resume pause and resume the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AndroidPauseTest {

    private static boolean musicPlays() {
        Player player = MusicPlayer.player;
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void pausingTheActivityDuringPlayOpensThePauseMenuAndStopsTheMusic() {
        LovePairs_Activity activity = Droid.startGame();
        // First language with sound on, so there is a tune whose stop and restart can be checked.
        Droid.bootToMenu(false, true);
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The centre key is pressed once on each poll because the deal may need several presses
        // before the canvas state becomes 5.
        Droid.waitFor("play after the deal", () -> {
            Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
            return MainMidlet.canvas.state == 5;
        });
        Droid.waitFor("the tune", AndroidPauseTest::musicPlays);
        Droid.controller.pause();
        assertEquals(10, Droid.screen());
        assertFalse(musicPlays());
        assertTrue(DroidBridge.isMIDletSuiteStarted());
        assertFalse(DroidBridge.isMIDletSuiteForeground());
        assertNull(DroidBridge.getActivity());
        Droid.controller.resume();
        assertTrue(DroidBridge.isMIDletSuiteForeground());
        assertSame(activity, DroidBridge.getActivity());
        Droid.waitFor("the tune again", AndroidPauseTest::musicPlays);
        // the pause menu's first item goes on with the game
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(2);
        assertEquals(5, MainMidlet.canvas.state);
        Droid.stopGame();
    }
}
