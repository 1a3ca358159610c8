/*
 * Drives the menus of a new game run with key presses and taps, then reads the canvas, the
 * score-table page and MusicPlayer through GameRun's reflection helpers. Each test gets its own
 * temporary home folder, so its record stores start empty. The name-entry and score-table tests
 * close the run and start the program again on the same folder, to check what was written to the
 * stores. end closes whatever run a test left, so no loop or tune carries over into the next test.
 * The page-text test lays out and draws text on an image directly, apart from any menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SETTINGS, INFO, the high-score tables and name entry. */
public class MenusTest {
    /**
     * A new folder for each test: GameRun points user.home at it, and the record stores are files
     * there.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private GameRun game;

    @After
    public void end() {
        // game is still null when the boot threw, and then there is no run to close.
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void settingsSwitchSoundAndCardFlightAndBackSaves() throws Exception {
        game = Play.boot(home.getRoot());
        Play.menu(game, 3);
        assertEquals(12, game.screen());
        // The array is read before FIRE and checked after it, so these assertions rely on the
        // toggles writing into this same array.
        String[] values = (String[]) game.stat("CardMatchCanvas", "menuValues");
        game.key(GameRun.FIRE);
        assertEquals("ON", values[0]);
        // 400 is the MMAPI Player.STARTED state, so sound ON is shown by a tune that plays.
        // Starting it can take a moment, hence the wait.
        game.waitFor("the tune", () -> game.stat("MusicPlayer", "player") != null
                && (Integer) GameRun.call(game.stat("MusicPlayer", "player"), "getState") == 400);
        game.key(GameRun.FIRE);
        assertEquals("OFF", values[0]);
        // Turning sound off leaves no player at all.
        assertEquals(null, game.stat("MusicPlayer", "player"));
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        assertEquals("OFF", values[1]);
        Class<?> store = game.loader.loadClass("javax.microedition.rms.RecordStore");
        // Store A is deleted first, so finding it after BACK shows that BACK wrote it.
        GameRun.call(store, "deleteRecordStore", "A");
        // The tap near the bottom-left corner leaves the page, as BACK does.
        game.tap(5, 315);
        assertEquals(1, game.screen());
        assertEquals("BACK saved store A", true, GameRun.call(game.loader.loadClass("SaveData"), "canLoadGame", "A"));
        // card flight off: the turned card is shown big at once, with no flight
        Play.deal(game);
        game.key(GameRun.FIRE);
        game.waitFor("the card shown", () -> game.state() == 15);
        // A zoomSize of at least 1000 right at state 15 shows the card at full size with no flight
        // before it.
        assertTrue(Play.num(game, "zoomSize") >= 1000);
    }

    @Test
    public void infoPagesHelpAndAboutPageAndGoBack() throws Exception {
        game = Play.boot(home.getRoot());
        Play.menu(game, 4);
        assertEquals(23, game.screen());
        game.key(GameRun.FIRE);
        assertEquals("help", 4, game.screen());
        int page = Play.num(game, "linesPerPage");
        // Help must be longer than one page, or the scroll checks below would show nothing.
        assertTrue(((Vector<?>) game.stat("CardMatchCanvas", "helpLines")).size() > page);
        game.key(GameRun.DOWN);
        // DOWN scrolls by a whole page, not by a line.
        assertEquals(page, game.stat("CardMatchCanvas", "scrollOffset"));
        game.key(GameRun.DOWN);
        // A second DOWN leaves the offset at one page, so the help ends on that page.
        assertEquals("the last page", page, game.stat("CardMatchCanvas", "scrollOffset"));
        // Taps act as page keys: one near the top edge pages up, one just above the BACK image at
        // the bottom pages down.
        game.tap(120, 5);
        assertEquals(0, game.stat("CardMatchCanvas", "scrollOffset"));
        int backHeight = (Integer) GameRun.call(GameRun.get(game.canvas(), "backImage"), "getHeight");
        // The lower tap is placed 2 pixels above the BACK image, measured from the image's own
        // height, so it lands there whatever the image size.
        game.tap(120, 320 - backHeight - 2);
        assertEquals(page, game.stat("CardMatchCanvas", "scrollOffset"));
        game.key(GameRun.UP);
        assertEquals(0, game.stat("CardMatchCanvas", "scrollOffset"));
        game.key(GameRun.LEFT_SOFT);
        assertEquals(23, game.screen());
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        assertEquals("about", 24, game.screen());
        assertTrue(game.stat("CardMatchCanvas", "aboutLines").toString().contains("v.1.0.0"));
        game.key(GameRun.LEFT_SOFT);
        // The first LEFT_SOFT returns to page 23, the second to the main menu.
        game.key(GameRun.LEFT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void pageTextIsMeasuredWrappedAndDrawnInItsOwnFont() throws Exception {
        // A bare run, not booted to the menu. GameRun's constructor already waits for the first
        // paint, and that is enough for the font and layout checks.
        game = new GameRun(home.getRoot(), 240, 320);
        assertEquals("a space of the small font", 5, GameRun.call(game.stat("CardMatchCanvas", "bitmapFont"), "stringWidth", " "));
        Class<?> font = game.loader.loadClass("javax.microedition.lcdui.Font");
        // In MIDP, Font.getFont(0, 0, 8) is the system face, plain and small.
        Object small = GameRun.call(font, "getFont", 0, 0, 8);
        Object layout = game.loader.loadClass("TextLayout").getConstructor().newInstance();
        GameRun.call(layout, "setFont", small);
        // wrap runs on a daemon thread with a five-second limit. A wrap that never ends then fails
        // the test with a TimeoutException instead of hanging it, and the thread cannot keep the
        // JVM alive.
        FutureTask<Object> wrap = new FutureTask<>(() -> GameRun.call(layout, "wrap", "A~B C", 200));
        Thread wrapping = new Thread(wrap);
        wrapping.setDaemon(true);
        wrapping.start();
        Vector<?> lines = (Vector<?>) wrap.get(5, TimeUnit.SECONDS);
        // At 200 pixels "A~B C" stays on one line, and the tilde is kept as a character.
        assertEquals("A~B C", lines.get(0));
        // a page of one line is drawn whole whatever the top line, and in the layout's font
        int[] page = drawPage(layout, lines, 0, small);
        // In getRGB's ARGB, -1 is opaque white, the colour of a new mutable image, so any other
        // pixel means text was drawn.
        assertTrue(Arrays.stream(page).anyMatch(pixel -> pixel != -1));
        assertArrayEquals(page, drawPage(layout, lines, 1, GameRun.call(font, "getFont", 0, 1, 16)));
    }

    /**
     * Draws the lines into a new 120 by 40 mutable image and returns its pixels row by row, 120
     * ints to a row, so that two draws can be compared with assertArrayEquals.
     */
    private int[] drawPage(Object layout, Vector<?> lines, int topline, Object graphicsFont) throws Exception {
        Object image = GameRun.call(game.loader.loadClass("javax.microedition.lcdui.Image"), "createImage", 120, 40);
        Object g = GameRun.call(image, "getGraphics");
        GameRun.call(g, "setFont", graphicsFont);
        GameRun.call(layout, "drawPage", lines, topline, 0, 0, 120, 40, g);
        int[] pixels = new int[120 * 40];
        GameRun.call(image, "getRGB", pixels, 0, 120, 0, 0, 120, 40);
        return pixels;
    }

    @Test
    public void highScoresShowFourTablesOfNineRowsAndOkGoesBack() throws Exception {
        game = Play.boot(home.getRoot());
        Play.menu(game, 5);
        Object menu = tables();
        // Only the first four labels are compared.
        assertArrayEquals(new String[] {"CLASSIC", "PREVIEW", "HARD", "BONUS"},
                Arrays.copyOf((String[]) GameRun.get(game.canvas(), "modeLabels"), 4));
        // From slot 0, four RIGHT presses give 1, 2, 3 and then 3 again: the slot stops at the
        // last table and does not wrap.
        for (int slot = 1; slot < 5; slot++) {
            game.key(GameRun.RIGHT);
            assertEquals(Math.min(slot, 3), Play.num(menu, "selectedSlot"));
        }
        // The tap near the top-left corner is the left arrow, taking slot 3 back to 2.
        game.tap(5, 10);
        assertEquals("a tap on the left arrow", 2, Play.num(menu, "selectedSlot"));
        // Nine DOWN presses give rows 1 to 8 and then 8 again, so there are nine rows, 0 to 8,
        // with no wrap. UP then gives 7.
        for (int row = 1; row < 10; row++) {
            game.key(GameRun.DOWN);
            assertEquals(Math.min(row, 8), Play.num(menu, "selectedRow"));
        }
        game.key(GameRun.UP);
        assertEquals(7, Play.num(menu, "selectedRow"));
        game.key(GameRun.LEFT_SOFT);
        assertEquals(1, game.screen());
        // screen becomes 1 before the display switches back to the canvas, so this wait covers the
        // switch.
        game.waitFor("the main menu", () -> game.current() == game.canvas());
    }

    @Test
    public void nameEntryTypesByKeysAndKeyboardAndTheRowSurvivesARestart() throws Exception {
        game = Play.boot(home.getRoot());
        Play.start(game, 3);
        // A score of 700 and a round start 121 seconds back end the round at once, with a score to
        // enter.
        GameRun.set(game.canvas(), "score", 700);
        GameRun.set(game.canvas(), "roundStart", System.currentTimeMillis() - 121000);
        game.waitFor("time up", () -> game.state() == 12);
        game.key(GameRun.FIRE);
        Object menu = tables();
        assertEquals(0, Play.num(menu, "state"));
        // 50 and 54 are the MIDP key codes of keys 2 and 6. One press of 2 gives A, two presses of
        // 6 give N, and then the tap on the on-screen keyboard adds E.
        game.key(50);
        game.key(54);
        game.key(54);
        game.tap(65, 199);
        assertEquals("multi-tap 2, 66 and the keyboard's E", "ANE", GameRun.get(menu, "firstInput").toString());
        // RIGHT_SOFT deletes the last letter.
        game.key(GameRun.RIGHT_SOFT);
        assertEquals("AN", GameRun.get(menu, "firstInput").toString());
        // LEFT_SOFT confirms the name. In an empty table, 700 takes row 0.
        game.key(GameRun.LEFT_SOFT);
        assertEquals(2, Play.num(menu, "state"));
        assertEquals(0, Play.num(menu, "selectedRow"));
        // The run is closed before the reboot, so its loops and music stop, and the next start
        // reads the same home folder.
        game.close();
        game = Play.reboot(home.getRoot());
        Play.menu(game, 5);
        menu = tables();
        // Slot 3 is the table that the mode 3 game offered its score to.
        assertEquals("AN", ((String[][]) GameRun.get(menu, "playerNames"))[3][0]);
        assertEquals(700, ((int[][]) GameRun.get(menu, "scores"))[3][0]);
    }

    @Test
    public void scoreTableKeepsTheBestNineInOrderInItsRecordStore() throws Exception {
        game = Play.boot(home.getRoot());
        Object midlet = game.stat("MainMidlet", "instance");
        // Ten scores for a nine-row table: when 150 arrives last, the lowest, 100, must drop out.
        int[] scores = {500, 100, 900, 300, 700, 200, 800, 400, 600, 150};
        for (int score : scores) {
            // Each score goes through the same steps: pick slot 1, check that the score qualifies,
            // begin the entry, show the page and confirm with LEFT_SOFT.
            GameRun.call(midlet, "showMenu", false);
            Object menu = game.stat("MainMidlet", "menu");
            GameRun.set(menu, "selectedSlot", 1);
            assertTrue(score + " makes the table", (Boolean) GameRun.call(menu, "canAddScore", score));
            GameRun.call(menu, "beginAddScore", score);
            GameRun.call(midlet, "showMenu", true);
            tables();
            game.key(GameRun.LEFT_SOFT);
            assertEquals(2, Play.num(menu, "state"));
        }
        Object menu = game.stat("MainMidlet", "menu");
        // 120 is below 150, the lowest score of the full table, so it cannot enter.
        assertFalse("below a full table", (Boolean) GameRun.call(menu, "canAddScore", 120));
        int[] table = {900, 800, 700, 600, 500, 400, 300, 200, 150};
        assertArrayEquals(table, ((int[][]) GameRun.get(menu, "scores"))[1]);
        game.close();
        game = Play.reboot(home.getRoot());
        Play.menu(game, 5);
        // After the reboot, slot 1 comes back from its store in the same order. Slot 0, never
        // written, still holds 0 at the top.
        assertArrayEquals("HS1 read at the next start", table, ((int[][]) GameRun.get(tables(), "scores"))[1]);
        assertEquals(0, ((int[][]) GameRun.get(tables(), "scores"))[0][0]);
    }

    /** The score-table page, once it is on the display. */
    private Object tables() {
        // Compares by identity: the menu object must be the Displayable that is current, and that
        // happens only once the page switch is done.
        game.waitFor("the score tables", () -> game.current() == game.stat("MainMidlet", "menu"));
        return game.stat("MainMidlet", "menu");
    }
}
