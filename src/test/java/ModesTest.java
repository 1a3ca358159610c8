/*
 * Plays each of the four modes from the mode menu with keys and taps, on a newly booted run for
 * every test, and checks the canvas fields that hold the score, moves, lives and rounds. Play's
 * helpers read and turn cards. A few values (score, lives, roundStart, board states) are set
 * directly to reach an end quickly. Board cells are indexed row by row, eight to a row and 64 in
 * all. The tests wait on state numbers rather than fixed delays, because the game moves on its own
 * loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mode menu and the four modes, each played to its end as a player does. */
public class ModesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private GameRun game;

    @Before
    public void boot() throws Exception {
        // Every test starts at the main menu of a new run in its own temporary home.
        game = Play.boot(home.getRoot());
    }

    @After
    public void end() {
        // game is still null when the boot threw, and then there is no run to close.
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void newGameOpensTheModeMenuAndBackReturns() {
        Play.menu(game, 2);
        assertEquals(0, game.state());
        game.key(GameRun.DOWN);
        game.key(GameRun.DOWN);
        // Two DOWN presses from the first option give cursor 2.
        assertEquals(2, Play.num(game, "optionCursor"));
        int buttonHeight = (Integer) game.stat("CardMatchCanvas", "buttonHeight");
        int top = (Integer) game.stat("CardMatchCanvas", "modeMenuY");
        // The tap lands in the middle of the fourth button. With a top of 100 and buttons 40 high,
        // it is at 100 + 120 + 20 = 240, which gives cursor 3.
        game.tap(120, top + buttonHeight * 3 + buttonHeight / 2);
        assertEquals(3, Play.num(game, "optionCursor"));
        // The bottom-left tap leaves the mode menu, as LEFT_SOFT does below.
        game.tap(5, 315);
        assertEquals(1, game.screen());
        Play.menu(game, 2);
        game.key(GameRun.LEFT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void dealModeIsDealtPlayedAndTalliedToNameEntry() {
        Play.start(game, 0);
        game.waitFor("the first card dealt", () -> Play.states(game)[0] == 1);
        // Dealing is still going on: the first card is down, but not all 64.
        assertTrue(Play.count(Play.states(game), 1) < 64);
        // FIRE skips the rest of the deal.
        game.key(GameRun.FIRE);
        game.waitFor("play", () -> game.state() == 5);
        assertEquals(64, Play.count(Play.states(game), 1));
        // the cursor: arrows wrap, 1/3/7/9 move on the diagonals
        game.key(GameRun.LEFT);
        // If the cursor starts at 0,0, LEFT wraps it to 7,0 and 9 moves it down-right, wrapping to
        // 0,1. Then 3 moves it to 1,0, 7 back to 0,1, and 1 up-left, wrapping to 7,0.
        game.key(57);
        game.waitFor("the cursor at 0,1", () -> Play.num(game, "cursorCol") == 0);
        assertEquals(1, Play.num(game, "cursorRow"));
        game.key(51);
        game.key(55);
        game.key(49);
        game.waitFor("the cursor wrapped to 7,0", () -> Play.num(game, "cursorCol") == 7);
        assertEquals(0, Play.num(game, "cursorRow"));
        // FIRE turns the card under the cursor; with card flight on it flies to a corner
        int first = 7;
        game.key(GameRun.FIRE);
        game.waitFor("the card flying", () -> game.state() == 14);
        // The next two presses end the flight. Play goes on only once the state is 5 and
        // firstCardX is -9999 again.
        game.key(Play.ANY);
        game.key(Play.ANY);
        game.waitFor("play", () -> game.state() == 5 && Play.num(game, "firstCardX") == -9999);
        int partner = 0;
        // partner is the lowest other cell with the same value as cell 7.
        while (partner == first || Play.values(game)[partner] != Play.values(game)[first]) {
            partner++;
        }
        Play.turn(game, partner);
        game.waitFor("the pair gone", () -> Play.states(game)[first] == 2);
        // One pair scores 60.
        assertEquals(60, Play.num(game, "score"));
        Play.turn(game, Play.cells(game, true)[0], Play.cells(game, true)[1]);
        assertEquals("the second pair in a row scores 2 x 60", 180, Play.num(game, "score"));
        int[] miss = Play.cells(game, false);
        // A pair that does not match is turned back: both cards stay at state 1 and the score
        // holds, but the move still counts, which makes 3.
        Play.turn(game, miss[0], miss[1]);
        assertEquals(1, Play.states(game)[miss[0]]);
        assertEquals(1, Play.states(game)[miss[1]]);
        assertEquals(180, Play.num(game, "score"));
        assertEquals(3, Play.num(game, "moves"));
        // leave two pairs on the board: after one, the last pair turns itself
        int[] a = Play.cells(game, true);
        int[] states = Play.states(game);
        int[] values = Play.values(game);
        // Every other value still at state 1 is taken off, the cell and its later partner set to 2
        // in the array from Play.states, until only 4 cards are left. The count is checked before
        // each removal, and each removal takes away a pair from an even count, so it stops at
        // exactly 4.
        for (int cell = 0; cell < 64; cell++) {
            if (states[cell] == 1 && values[cell] != values[a[0]] && Play.count(states, 1) > 4) {
                states[cell] = 2;
                for (int other = cell + 1; other < 64; other++) {
                    states[other] = values[other] == values[cell] ? 2 : states[other];
                }
            }
        }
        assertEquals(4, Play.count(states, 1));
        Play.turn(game, a[0], a[1]);
        // Turning pair a leaves one pair, which the game turns by itself (state 16).
        game.waitFor("the last pair turning", () -> game.state() == 16);
        game.key(GameRun.FIRE);
        game.waitScreen(9);
        // The last two pairs added 60 together, and only a counted as a move, which makes 4.
        assertEquals(240, Play.num(game, "score"));
        assertEquals(4, Play.num(game, "moves"));
        // the result page: the right soft key tallies time and moves off the score
        game.key(GameRun.RIGHT_SOFT);
        // The tally runs over time, so the wait ends only when moves and bonusTime are both down
        // to 0.
        game.waitFor("the tally", () -> Play.num(game, "moves") == 0 && (Long) GameRun.get(game.canvas(), "bonusTime") == 0);
        int left = Play.num(game, "score");
        // A score strictly between 150 and 240 means the tally took off between 1 and 89 points.
        assertTrue(left < 240 && left > 150);
        game.key(GameRun.RIGHT_SOFT);
        Object menu = game.stat("MainMidlet", "menu");
        game.waitFor("name entry", () -> game.current() == menu);
        // Name entry opens (state 0) on slot 0, this mode's table.
        assertEquals(0, Play.num(menu, "state"));
        assertEquals(0, Play.num(menu, "selectedSlot"));
    }

    @Test
    public void previewShowsEveryPairBeforePlay() {
        Play.start(game, 1);
        // Preview shows one pair first, while the game waits in state 2.
        game.waitFor("the first pair shown", () -> Play.count(Play.states(game), 1) == 2);
        assertEquals("play waits for the other pairs", 2, game.state());
        int[] shown = new int[2];
        for (int cell = 0, n = 0; cell < 64; cell++) {
            if (Play.states(game)[cell] == 1) {
                shown[n++] = cell;
            }
        }
        Play.assertPair(game, shown);
        // The waits for at least 8, 16 and so on up to 64 shown cards follow the preview up to all
        // 32 pairs. Each wait only needs the count to reach that number, not to stop there.
        for (int pairs = 4; pairs <= 32; pairs += 4) {
            int cards = pairs * 2;
            game.waitFor(pairs + " pairs shown", () -> Play.count(Play.states(game), 1) >= cards);
        }
        game.waitFor("play", () -> game.state() == 5);
        assertEquals(32, Play.num(Play.board(game), "step"));
    }

    @Test
    public void hardModeRoundsEndInTheTableAndNoLivesEndTheGame() {
        Play.start(game, 2);
        game.waitFor("round 1 in play", () -> game.state() == 5);
        assertEquals(3, Play.num(game, "lives"));
        // Round 1 in hard mode starts with four cards at state 1.
        assertEquals("round 1 shows two pairs", 4, Play.count(Play.states(game), 1));
        int[] pair = Play.cells(game, true);
        // Turning one pair leaves the other pair to turn itself.
        Play.turn(game, pair[0], pair[1]);
        game.waitFor("the last pair turning", () -> game.state() == 16);
        game.key(GameRun.FIRE);
        game.waitFor("the round table", () -> game.state() == 6);
        assertEquals(2, Play.num(game, "round"));
        assertEquals(1, Play.num(game, "moves"));
        assertEquals(60, Play.num(game, "score"));
        // The first RIGHT_SOFT runs the tally, the second starts round 2.
        game.key(GameRun.RIGHT_SOFT);
        game.waitFor("the tally", () -> Play.num(game, "moves") == 0 && (Long) GameRun.get(game.canvas(), "bonusTime") == 0);
        game.key(GameRun.RIGHT_SOFT);
        game.waitFor("round 2 in play", () -> game.state() == 5);
        assertEquals("a finished round gives a life", 4, Play.num(game, "lives"));
        assertEquals("round 2 shows three pairs", 6, Play.count(Play.states(game), 1));
        // the last life goes: game over, the score offered to the hard table
        GameRun.set(game.canvas(), "lives", 1);
        GameRun.set(game.canvas(), "score", 0);
        for (int misses = 0; misses < 3; misses++) {
            int[] miss = Play.cells(game, false);
            Play.turn(game, miss[0], miss[1]);
        }
        game.waitScreen(7);
        game.key(GameRun.FIRE);
        // The menu still has slot 2 set, even though no entry opens.
        assertEquals(2, Play.num(game.stat("MainMidlet", "menu"), "selectedSlot"));
        assertEquals("no score, no name entry", 1, game.screen());
    }

    @Test
    public void bonusWheelPicksInOrderUntilTheTimeRunsOut() {
        Play.start(game, 3);
        // Bonus mode is at state 9 at once, with no deal.
        assertEquals(9, game.state());
        // The first round is one right pick and then one wrong pick: 100 - 50 = 50.
        pickRound(true, false);
        assertEquals("+100 right, -50 wrong", 50, Play.num(game, "score"));
        game.waitFor("the next scroll", () -> game.state() == 9);
        // After a wrong pick pairCount stays 1. After a round with every pick right it grows to 2.
        assertEquals("no new card after a mistake", 1, Play.num(game, "pairCount"));
        pickRound(true, true);
        // The second round has two right picks, which add 200.
        assertEquals(250, Play.num(game, "score"));
        game.waitFor("the next scroll", () -> game.state() == 9);
        assertEquals("a new card after a clean round", 2, Play.num(game, "pairCount"));
        // Moving roundStart 121 seconds back uses up the time.
        GameRun.set(game.canvas(), "roundStart", System.currentTimeMillis() - 121000);
        game.waitFor("time up", () -> game.state() == 12);
        game.key(GameRun.FIRE);
        Object menu = game.stat("MainMidlet", "menu");
        game.waitFor("name entry", () -> game.current() == menu);
        assertEquals(3, Play.num(menu, "selectedSlot"));
    }

    /** On the wheel, picks the scrolled cards in order, each right or wrong; one by taps. */
    private void pickRound(boolean... right) {
        // Picks begin only in state 11. uniqueSlots is read then, one slot for each card to pick.
        game.waitFor("the wheel", () -> game.state() == 11);
        int[] slots = (int[]) GameRun.get(Play.board(game), "uniqueSlots");
        for (int i = 0; i < right.length; i++) {
            // The pick aims one past the card's slot for a right answer and two past it for a
            // wrong one, on a wheel of 32. Slot 31 gives 0 when right and 1 when wrong.
            int want = (slots[i] + (right[i] ? 1 : 2)) % 32;
            // floorMod folds cursorCol into 0 to 31 before the comparison, so -1 counts as 31 and
            // 33 as 1.
            while (Math.floorMod(Play.num(game, "cursorCol"), 32) != want) {
                int from = Play.num(game, "cursorCol");
                // The first pick turns the wheel by tapping near the right edge and picks with a
                // tap in the middle. Later picks use LEFT and FIRE, so both kinds of input are
                // covered.
                if (i == 0) {
                    game.tap(230, 170);
                } else {
                    game.key(GameRun.LEFT);
                }
                // Each step waits for cursorCol to change, so the next input goes in only after
                // the wheel has moved.
                game.waitFor("the wheel turned", () -> Play.num(game, "cursorCol") != from);
            }
            if (i == 0) {
                game.tap(120, 160);
            } else {
                game.key(GameRun.FIRE);
            }
            int n = i + 1;
            // revealIndex counts the judged picks. The next pick waits until it reaches i + 1.
            game.waitFor("the pick judged", () -> Play.num(game, "revealIndex") == n);
        }
    }
}
