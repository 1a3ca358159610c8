import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.minotra.lovepairs.LovePairs_Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Record stores on the Android path: the language kept at the first start is used at the next one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AndroidRestartTest {

    @Test
    public void theSavedLanguageIsUsedAtTheNextStart() {
        LovePairs_Activity first = Droid.startGame();
        Droid.bootToMenu(true, false);
        Droid.key(KeyEvent.KEYCODE_DPAD_DOWN);
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(12);
        // leaving settings saves them (store A)
        Droid.key(KeyEvent.KEYCODE_SOFT_LEFT);
        Droid.waitScreen(1);
        Droid.key(KeyEvent.KEYCODE_DPAD_UP);
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(6);
        Droid.key(KeyEvent.KEYCODE_SOFT_LEFT);
        Droid.waitFor("EXIT to finish the activity", first::isFinishing);
        assertTrue(new File(first.getFilesDir(), "midlet-rms").list().length > 0);

        // Robolectric keeps the game's statics: set those a new app process starts with
        Droid.stopGame();
        MainMidlet.canvas = null;
        Droid.setField(CardMatchCanvas.class, "firstPaint", true);
        CardMatchCanvas.languageIndex = -9999;

        Droid.startGame();
        Droid.skipLogos();
        Droid.waitScreen(21);
        assertEquals(1, CardMatchCanvas.languageIndex);
        assertEquals("AN", MainMidlet.canvas.onLabel);
        Droid.stopGame();
    }
}
