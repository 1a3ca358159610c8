/*
 * Runs the game on the desktop emulator through GameRun, in home folders taken from the
 * TemporaryFolder rule, and reads the game's fields by reflection through each run's class loader.
 * The tests walk from the logos to the main menu, through the exit question by key and by tap,
 * through a language change that must survive a restart and then be undone in settings, and
 * through the sound choice. Runs that share a folder see what earlier runs saved there.
 * Try-with-resources closes each run before the next one opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The desktop start: boot to the menu, the exit question, the language and the sound choice. */
public class BootTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void bootsToTheMainMenuAtTheSmallestAndLargestSize() throws Exception {
        // newFolder gives each size its own empty home, so no language saved by the first size
        // carries over to the second.
        for (int[] size : new int[][] {{240, 320}, {480, 800}}) {
            try (GameRun game = new GameRun(home.newFolder(), size[0], size[1])) {
                // A fresh start shows screen 19 and then screen 17; waiting for them in that order
                // checks the sequence.
                game.waitScreen(19);
                game.waitScreen(17);
                assertEquals(2, game.stat("CardMatchCanvas", "languageCount"));
                game.bootToMenu(false);
                // With the first language, which is English, entry 2 of the menu texts is NEW GAME
                // and entry 7 is EXIT.
                String[] menu = (String[]) GameRun.get(game.canvas(), "menuTexts");
                assertEquals("NEW GAME", menu[2]);
                assertEquals("EXIT", menu[7]);
                assertNotNull(game.stat("CardMatchCanvas", "bitmapFont"));
            }
        }
    }

    @Test
    public void exitAsksAndNoGoesBackToTheMenu() throws Exception {
        try (GameRun game = new GameRun(home.getRoot(), 240, 320)) {
            game.bootToMenu(false);
            Object canvas = game.canvas();
            // One UP from the menu's starting cursor puts it on entry 7, which FIRE turns into the
            // exit question on screen 6.
            game.key(GameRun.UP);
            assertEquals(7, GameRun.get(canvas, "menuCursor"));
            game.key(GameRun.FIRE);
            assertEquals(6, game.screen());
            game.key(GameRun.RIGHT_SOFT);
            assertEquals(1, game.screen());
            // a tap on the selected EXIT button asks again; YES ends the MIDlet
            int buttonHeight = (Integer) game.stat("CardMatchCanvas", "buttonHeight");
            int top = (Integer) game.stat("CardMatchCanvas", "mainMenuY");
            // Entry 6 starts six button heights below mainMenuY, and half a height more reaches
            // its middle; for example, buttonHeight 40 and mainMenuY 20 give y = 240 + 20 + 20 =
            // 280.
            game.tap(120, buttonHeight * 6 + top + buttonHeight / 2);
            assertEquals(6, game.screen());
            Object bridge = game.loader.loadClass("org.microemu.MIDletBridge");
            assertSame(game.stat("MainMidlet", "instance"), GameRun.call(bridge, "getCurrentMIDlet"));
            game.key(GameRun.LEFT_SOFT);
            // The MIDlet ends on another thread after YES, so the test polls until the bridge's
            // current MIDlet is no longer the game's instance.
            game.waitFor("the MIDlet to end", () -> GameRun.call(bridge, "getCurrentMIDlet") != game.stat("MainMidlet", "instance"));
        }
    }

    @Test
    public void chosenLanguageIsUsedAtOnceAndAtTheNextStart() throws Exception {
        File folder = home.getRoot();
        try (GameRun game = new GameRun(folder, 240, 320)) {
            game.skipLogos();
            game.waitScreen(17);
            // a tap picks DEUTSCH, a second tap on it takes it
            int buttonHeight = (Integer) game.stat("CardMatchCanvas", "buttonHeight");
            // The two language buttons are centred vertically; with buttonHeight 40 the list
            // starts at (320 - 80) >> 1 = 120.
            int top = (320 - 2 * buttonHeight) >> 1;
            // The list's position is set during layout, so the test taps only after languageMenuY
            // has reached the centred top.
            game.waitFor("the list laid out", () -> (Integer) game.stat("CardMatchCanvas", "languageMenuY") == top);
            // One and a half heights below the top is the middle of the second button: 120 + 60 =
            // 180 with the numbers above.
            int y = top + buttonHeight * 3 / 2;
            game.tap(120, y);
            game.tap(120, y);
            game.waitScreen(21);
            assertEquals("NEUES SPIEL", ((String[]) GameRun.get(game.canvas(), "menuTexts"))[2]);
        }
        // The same folder again: screen 21 must follow the logos directly, and the menu must
        // already be in German, with no language list shown.
        try (GameRun game = new GameRun(folder, 240, 320)) {
            game.skipLogos();
            game.waitScreen(21);
            Object canvas = game.canvas();
            assertEquals("NEUES SPIEL", ((String[]) GameRun.get(canvas, "menuTexts"))[2]);
            // Left soft leaves screen 21, and right soft on the sound question declines sound, as
            // Droid.bootToMenu does when sound is off.
            game.key(GameRun.LEFT_SOFT);
            game.key(GameRun.RIGHT_SOFT);
            game.skipLogos();
            game.waitScreen(1);
            // DOWN and FIRE open settings on screen 12; two DOWNs and FIRE reach screen 18, where
            // UP and FIRE pick the first language and return to 12.
            game.key(GameRun.DOWN);
            game.key(GameRun.FIRE);
            assertEquals(12, game.screen());
            game.key(GameRun.DOWN);
            game.key(GameRun.DOWN);
            game.key(GameRun.FIRE);
            assertEquals(18, game.screen());
            game.key(GameRun.UP);
            game.key(GameRun.FIRE);
            assertEquals(12, game.screen());
            // The switch back to English has already rewritten the menu texts before settings are
            // left.
            assertEquals("NEW GAME", ((String[]) GameRun.get(canvas, "menuTexts"))[2]);
            // Leaving settings stores the choice, which the third run reads back.
            game.key(GameRun.LEFT_SOFT);
            assertEquals(1, game.screen());
        }
        try (GameRun game = new GameRun(folder, 240, 320)) {
            game.skipLogos();
            game.waitScreen(21);
            // Index 0 is the first language, so the choice made in settings has replaced the
            // German one saved in the first run.
            assertEquals(0, game.stat("CardMatchCanvas", "languageIndex"));
            assertEquals("NEW GAME", ((String[]) GameRun.get(game.canvas(), "menuTexts"))[2]);
        }
    }

    @Test
    public void soundYesStartsTheTuneAndNoLeavesItSilent() throws Exception {
        try (GameRun game = new GameRun(home.newFolder(), 240, 320)) {
            game.bootToMenu(true);
            // 400 is the value of Player.STARTED in the Mobile Media API; the player is reached by
            // reflection because it lives in the run's class loader.
            game.waitFor("the tune", () -> game.stat("MusicPlayer", "player") != null
                    && (Integer) GameRun.call(game.stat("MusicPlayer", "player"), "getState") == 400);
        }
        try (GameRun game = new GameRun(home.newFolder(), 240, 320)) {
            game.bootToMenu(false);
            // Silence can only be shown by absence, so the test waits a fixed second and then
            // checks that no player was made.
            GameRun.pause(1000);
            assertNull(game.stat("MusicPlayer", "player"));
        }
    }
}
