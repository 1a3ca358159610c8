/*
 * Drives a booted game through GameRun and the Play helpers to check four things: the pause menu,
 * the save written on quitting and offered again on the next start, the per-mode save slots of
 * store B across a restart, and landscape resizing that pauses play. Each test boots its own game
 * in a fresh temporary home, so no record store carries over between tests, and the @After hook
 * closes whatever game was opened. The quit helper opens the pause menu and picks its last item,
 * and several tests call it before starting a mode again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pause menu, the saved game of store B, and turning the screen to landscape. */
public class PauseSaveTest {
    /**
     * Gives each test its own home folder, so the game's record stores begin empty.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private GameRun game;

    @After
    public void end() {
        // The game stays null when booting threw, and then there is nothing to close.
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void pauseMenuResumesWithTheClockAndSwitchesSoundHelpAndQuit() throws Exception {
        game = Play.boot(home.getRoot());
        Play.deal(game);
        long clock = Play.clock(game);
        // (230, 315) is the bottom-right corner of the 240x320 screen.
        game.tap(230, 315);
        assertEquals("the pause button", 10, game.screen());
        // The game sits paused for a second before FIRE resumes it, so the check below can see
        // that roundStart moved forward by at least the paused time.
        GameRun.pause(1000);
        game.key(GameRun.FIRE);
        assertEquals(2, game.screen());
        assertTrue("the pause is left out of the game time", Play.clock(game) - clock >= 1000);
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(10, game.screen());
        // The array is read once, and its first value is checked again after each FIRE, so it must
        // be the same array the menu updates.
        String[] values = (String[]) game.stat("CardMatchCanvas", "menuValues");
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        assertEquals("ON", values[0]);
        // 400 is the Mobile Media API's Player.STARTED state, so the wait ends only once the tune
        // is actually playing.
        game.waitFor("the tune", () -> game.stat("MusicPlayer", "player") != null
                && (Integer) GameRun.call(game.stat("MusicPlayer", "player"), "getState") == 400);
        game.key(GameRun.FIRE);
        assertEquals("OFF", values[0]);
        assertNull(game.stat("MusicPlayer", "player"));
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        // The next menu item below the sound toggle opens the help screen, and LEFT_SOFT leaves it
        // for the pause menu again.
        assertEquals("help", 4, game.screen());
        game.key(GameRun.LEFT_SOFT);
        assertEquals(10, game.screen());
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        assertEquals(1, game.screen());
    }

    @Test
    public void quitSavesAndStartingAgainContinuesOrStartsAfresh() throws Exception {
        game = Play.boot(home.getRoot());
        Play.deal(game);
        // One matching pair gives a score of 60 and one move; both are checked after the game is
        // continued.
        Play.turn(game, Play.cells(game, true)[0], Play.cells(game, true)[1]);
        int[] values = Play.values(game).clone();
        int[] states = Play.states(game).clone();
        // The time played so far, which the clock of the continued game should pick up.
        long played = System.currentTimeMillis() - Play.clock(game);
        quit();
        Play.start(game, 0);
        assertEquals("the continue question", 11, game.screen());
        // RIGHT_SOFT answers the continue question with yes.
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(5, game.state());
        assertArrayEquals(values, Play.values(game));
        assertArrayEquals(states, Play.states(game));
        assertEquals(60, Play.num(game, "score"));
        assertEquals(1, Play.num(game, "moves"));
        long clock = System.currentTimeMillis() - Play.clock(game);
        // Allows 500 ms early and 3 s late for the time taken by quitting and starting again.
        assertTrue("the clock goes on from " + played + " ms: " + clock, clock > played - 500 && clock < played + 3000);
        quit();
        Play.start(game, 0);
        assertEquals(11, game.screen());
        // LEFT_SOFT declines, which starts a new deal and drops save A.
        game.key(GameRun.LEFT_SOFT);
        assertEquals("a new deal", 1, game.state());
        assertEquals(0, Play.num(game, "moves"));
        assertFalse(game.stat("SaveData", "hasSaveA").equals(true));
        quit();
        Play.start(game, 0);
        // The new game, quit with no moves, leaves no continue question, so the start goes
        // straight to the game screen.
        assertEquals("the save is gone", 2, game.screen());
    }

    @Test
    public void storeBKeepsEachModesGameAcrossARestart() throws Exception {
        game = Play.boot(home.getRoot());
        Play.deal(game);
        int[] deal = Play.values(game).clone();
        quit();
        // the preview mode's slot, written as quitting a preview game does
        Object canvas = game.canvas();
        // Shuffles the board and then sets every card's state to 1 (face down), which gives a
        // layout different from the deal saved above.
        GameRun.call(Play.board(game), "shuffleCards");
        GameRun.call(Play.board(game), "fillStates", 1);
        int[] preview = Play.values(game).clone();
        GameRun.set(canvas, "moves", 9);
        GameRun.set(canvas, "score", 420);
        GameRun.set(canvas, "savedElapsed", 5000L);
        // The SaveData class is loaded through the game's class loader, so its static copy is the
        // one the running game uses; 1 is the preview mode's slot.
        GameRun.call(game.loader.loadClass("SaveData"), "copyFromGame", 1);
        GameRun.call(GameRun.get(canvas, "storage"), "saveGame", "B");
        game.close();
        // The reboot uses the same home folder, so only what the record stores kept survives.
        game = Play.reboot(home.getRoot());
        Play.start(game, 1);
        assertEquals(11, game.screen());
        game.key(GameRun.RIGHT_SOFT);
        assertArrayEquals(preview, Play.values(game));
        assertEquals(9, Play.num(game, "moves"));
        assertEquals(420, Play.num(game, "score"));
        quit();
        // Mode 0 still gets its own continue question and deal, so saving the preview slot left
        // mode 0's slot alone.
        Play.start(game, 0);
        assertEquals(11, game.screen());
        game.key(GameRun.RIGHT_SOFT);
        assertArrayEquals(deal, Play.values(game));
        assertEquals(0, Play.num(game, "moves"));
    }

    @Test
    public void landscapeShowsTheTurnImageAndPausesUntilPortrait() throws Exception {
        game = Play.boot(home.getRoot());
        Play.deal(game);
        resize(320, 240);
        // The image is created after the resize, so the test waits for it instead of checking at
        // once.
        game.waitFor("the turn-the-device image", () -> GameRun.get(game.canvas(), "landscapeImage") != null);
        assertEquals(true, game.stat("CardMatchCanvas", "pausedByLayout"));
        assertEquals(10, game.screen());
        // An unchanged lastFrameTime after half a second shows that no frame ran while the screen
        // was in landscape.
        long frame = (Long) game.stat("CardMatchCanvas", "lastFrameTime");
        GameRun.pause(500);
        assertEquals("no frames in landscape", frame, game.stat("CardMatchCanvas", "lastFrameTime"));
        resize(240, 320);
        game.waitFor("portrait again", () -> game.stat("CardMatchCanvas", "pausedByLayout").equals(false));
        // The soft key bar takes the portrait size again, not the landscape one.
        assertEquals(240, game.stat("SoftKeyBar", "screenWidth"));
        assertEquals(320, game.stat("SoftKeyBar", "screenHeight"));
        game.waitFor("frames again", () -> !game.stat("CardMatchCanvas", "lastFrameTime").equals(frame));
        // FIRE on the pause menu resumes the game.
        game.key(GameRun.FIRE);
        assertEquals(2, game.screen());
    }

    /** MicroEmulator's Resize: the display takes the new size and the game is told. */
    private void resize(int width, int height) throws Exception {
        // MicroEmulator's classes are loaded through the game's loader, so the device changed is
        // the one the game draws on.
        Object device = GameRun.call(game.loader.loadClass("org.microemu.device.DeviceFactory"), "getDevice");
        Object size = game.loader.loadClass("org.microemu.device.impl.Rectangle").getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(0, 0, width, height);
        GameRun.call(GameRun.call(device, "getDeviceDisplay"), "setDisplayRectangle", size);
        Object access = GameRun.call(GameRun.call(game.loader.loadClass("org.microemu.MIDletBridge"), "getMIDletAccess"), "getDisplayAccess");
        // The new rectangle alone is not seen by the canvas until sizeChanged runs; the repaint
        // then draws the new layout.
        GameRun.call(access, "sizeChanged");
        GameRun.call(access, "repaint");
    }

    /** The pause menu's last item. */
    private void quit() {
        game.key(GameRun.RIGHT_SOFT);
        // UP from where the menu opens reaches its last item, the quit entry also reached by three
        // DOWN presses in the first test.
        game.key(GameRun.UP);
        game.key(GameRun.FIRE);
        // Returns only once the main menu is showing, so the next Play.start begins from it.
        game.waitScreen(1);
    }
}
