import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** LovePairs_Activity starts the game on MicroEmulator inside the app: it paints into the activity and takes its keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidAppTest {

    /** The activity's screen, as the phone shows it. */
    private static Bitmap screenshot() {
        Droid.idle(300);
        View view = Droid.controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    @Test
    public void theActivityStartsTheGameWhichPaintsAndTakesKeys() {
        Droid.startGame();
        assertEquals(240, MainMidlet.canvas.getWidth());
        assertEquals(320, MainMidlet.canvas.getHeight());
        Droid.skipLogos();
        Droid.waitScreen(17);
        // the language list: the selected button (ENGLISH) is drawn in another colour than DEUTSCH
        int x = (240 - CardMatchCanvas.buttonWidth) / 2 + 12;
        int english = 160 - CardMatchCanvas.buttonHeight / 2;
        int deutsch = 160 + CardMatchCanvas.buttonHeight / 2;
        Bitmap before = screenshot();
        assertNotEquals(before.getPixel(x, english), before.getPixel(x, deutsch));
        Droid.key(KeyEvent.KEYCODE_DPAD_DOWN);
        Bitmap after = screenshot();
        assertEquals(before.getPixel(x, english), after.getPixel(x, deutsch));
        assertEquals(before.getPixel(x, deutsch), after.getPixel(x, english));
        Droid.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Droid.waitScreen(21);
        Droid.key(KeyEvent.KEYCODE_SOFT_LEFT);
        Droid.waitScreen(15);
        Droid.stopGame();
    }
}
