import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.lannonia.droidbridge.app.DroidBridge;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Properties the host app registers before and after the descriptor, as the game's getAppProperty sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AndroidPropertiesTest {

    @Test
    public void aPropertyBeforeReplacesTheDescriptorsAndOneAfterOnlyFillsAGap() {
        Properties before = new Properties();
        before.setProperty("WARNING", "NO");
        Properties after = new Properties();
        after.setProperty("POW", "FALSE");
        after.setProperty("X-STORE", "play");
        DroidBridge.registerPropertiesBefore(before);
        DroidBridge.registerPropertiesAfter(after);
        Droid.startGame();
        assertEquals("play", MainMidlet.instance.getAppProperty("X-STORE"));
        // POW=TRUE from the descriptor: the publisher logo still follows the logo
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitFor("the page after the logo", () -> Droid.screen() != 0);
        assertEquals(19, Droid.screen());
        Droid.skipLogos();
        Droid.waitScreen(17);
        // WARNING=NO: the language goes straight to the sound question
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(15);
        Droid.stopGame();
    }
}
