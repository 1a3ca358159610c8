/*
 * Checks the game's rules by calling the canvas's updateGame directly, one frame per call, on a
 * deal-mode board left in play. The setup stops the canvas's own loop thread, so frames advance
 * only through frames() and pick(), and no timing races the assertions. Tests set canvas fields
 * through GameRun.set to reach a round, a table or game over at once, then step frames and read
 * the score, lives, states and board values. The pick and turn helpers move the cursor and send
 * FIRE to keyPressed, then run frames until play resumes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the modes rest on, frame by frame: a deal-mode board in play, the canvas loop stopped
 * and updateGame called here, so each hold and flight takes no time.
 */
public class RulesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private GameRun game;
    private Object canvas;

    @Before
    public void boardInPlay() throws Exception {
        game = Play.boot(home.getRoot());
        Play.deal(game);
        canvas = game.canvas();
        // The test clears the thread field to stop the loop and waits up to 5 s for it to end, so
        // only this test calls updateGame afterwards.
        Thread loop = (Thread) GameRun.get(canvas, "thread");
        GameRun.set(canvas, "thread", null);
        loop.join(5000);
    }

    @After
    public void end() {
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void pairsScoreSixtyTimesTheRunningComboUpToNine() {
        // The totals trace a combo: pair k adds 60 times k up to the ninth pair (2160 + 540 =
        // 2700), and the tenth pair adds only 60, because the combo starts over after nine.
        int[] expected = {60, 180, 360, 600, 900, 1260, 1680, 2160, 2700, 2760};
        for (int total : expected) {
            turn(Play.cells(game, true));
            assertEquals(total, Play.num(canvas, "score"));
        }
        turn(Play.cells(game, false));
        // After the miss the combo restarts, so the next pairs add 60 and then 120 (2760 + 60 =
        // 2820, then 2940).
        turn(Play.cells(game, true));
        assertEquals("a miss starts the combo over", 2820, Play.num(canvas, "score"));
        turn(Play.cells(game, true));
        assertEquals(2940, Play.num(canvas, "score"));
        GameRun.set(canvas, "hardMode", true);
        // In hard mode each of the two pairs adds a flat 60: 2940 + 120 = 3060.
        turn(Play.cells(game, true));
        turn(Play.cells(game, true));
        assertEquals("hard mode: 60 a pair", 3060, Play.num(canvas, "score"));
    }

    @Test
    public void aMissTurnsBackAfterTheHoldAndThreeInAHardRoundCostALife() {
        int[] miss = Play.cells(game, false);
        pick(miss[0]);
        frames(1);
        pick(miss[1]);
        // State 0 is face up: after the second pick and before the next frame, both cards are
        // still showing.
        assertEquals("both face up in the hold", 0, Play.states(game)[miss[0]] + Play.states(game)[miss[1]]);
        // A single frame ends the hold and turns both cards back to state 1.
        frames(1);
        assertEquals(1, Play.states(game)[miss[0]]);
        assertEquals(1, Play.states(game)[miss[1]]);
        turn(Play.cells(game, false));
        turn(Play.cells(game, false));
        assertEquals(3, Play.num(canvas, "mismatches"));
        assertEquals("no lives outside hard mode", 5, game.state());
        assertEquals(3, Play.num(canvas, "moves"));
        GameRun.set(canvas, "hardMode", true);
        GameRun.set(canvas, "mismatches", 0);
        turn(Play.cells(game, false));
        turn(Play.cells(game, false));
        assertEquals(5, game.state());
        turn(Play.cells(game, false));
        // The third miss in a hard round enters state 17, which lasts until play resumes within 61
        // frames, with a life taken and the miss count reset.
        assertEquals(17, game.state());
        frames(61);
        assertEquals(5, game.state());
        assertEquals(2, Play.num(canvas, "lives"));
        assertEquals(0, Play.num(canvas, "mismatches"));
    }

    @Test
    public void talliesTakeTimeAndMovesOffTheScore() {
        // the hard-mode round table: FIRE starts the tally, one point per 4 s and per 4 moves
        GameRun.set(canvas, "hardMode", true);
        table(500, 10, 6);
        game.key(GameRun.FIRE);
        frames(20);
        assertEquals(493, Play.num(canvas, "score"));
        // the next FIRE takes what is left at once, a point a second and a move
        table(500, 100, 20);
        game.key(GameRun.FIRE);
        game.key(GameRun.FIRE);
        assertEquals(380, Play.num(canvas, "score"));
        assertEquals(0, Play.num(canvas, "moves"));
        game.key(GameRun.FIRE);
        assertEquals("the next round", 3, game.state());
        assertEquals(4, Play.num(canvas, "lives"));
        assertEquals(380, Play.num(canvas, "totalScore"));
        // game over: a point a second and a move
        GameRun.set(canvas, "state", 5);
        GameRun.set(canvas, "score", 100);
        GameRun.set(canvas, "moves", 5);
        // Thirty and a half seconds ago counts as 30 whole seconds, so game over leaves 100 − 30 −
        // 5 = 65.
        GameRun.set(canvas, "roundStart", System.currentTimeMillis() - 30500);
        GameRun.set(canvas, "lives", 0);
        frames(1);
        assertEquals(7, game.screen());
        assertEquals(65, Play.num(canvas, "score"));
    }

    @Test
    public void fromRoundFourEveryThirdPairFliesTwoCardsToTradePlaces() {
        GameRun.set(canvas, "hardMode", true);
        GameRun.set(canvas, "round", 4);
        // After two pairs in round 4 the game is still in plain play; the third pair below starts
        // the swap flight (state 8).
        turn(Play.cells(game, true));
        turn(Play.cells(game, true));
        assertEquals(5, game.state());
        int[] values = Play.values(game).clone();
        turn(Play.cells(game, true));
        assertEquals(8, game.state());
        Object board = Play.board(game);
        int a = Play.num(board, "hintA");
        int b = Play.num(board, "hintB");
        // 200 frames are enough for the flight to finish; afterwards the two cells hold each
        // other's old values and both are face down.
        frames(200);
        assertEquals(5, game.state());
        assertEquals(values[a], Play.values(game)[b]);
        assertEquals(values[b], Play.values(game)[a]);
        assertEquals(1, Play.states(game)[a] * Play.states(game)[b]);
    }

    @Test
    public void aGameStartedAfterAHintWasLeftOnTheBoardDealsEveryPair() {
        GameRun.set(canvas, "hardMode", true);
        GameRun.set(canvas, "round", 4);
        // With a streak of 2, the next pair is the third one and starts a hint flight.
        GameRun.set(canvas, "pairStreak", 2);
        turn(Play.cells(game, true));
        frames(200);
        // the last life goes with no score: game over, then the menu
        GameRun.set(canvas, "score", 0);
        GameRun.set(canvas, "lives", 0);
        frames(1);
        game.key(GameRun.FIRE);
        // Preview mode runs through its own showing phase before play, so up to 100000 frames are
        // stepped until state 5.
        Play.start(game, 1);
        for (int i = 0; i < 100000 && game.state() != 5; i++) {
            frames(1);
        }
        assertEquals(5, game.state());
        // All 64 cells are face down, so no pair is missing after the earlier hint.
        assertEquals(64, Play.count(Play.states(game), 1));
    }

    private void table(int score, long seconds, int moves) {
        GameRun.set(canvas, "state", 6);
        // bonusStage is static on CardMatchCanvas, so it is set through setStat rather than on the
        // canvas instance.
        game.setStat("CardMatchCanvas", "bonusStage", 0);
        GameRun.set(canvas, "score", score);
        GameRun.set(canvas, "bonusTime", seconds);
        GameRun.set(canvas, "moves", moves);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameRun.call(canvas, "updateGame");
        }
    }

    /** FIRE on a cell, then frames through its flip, flight and hold. */
    private void pick(int cell) {
        // Splits the cell index on the 8-wide grid: cell 19 becomes column 3, row 2.
        GameRun.set(canvas, "cursorCol", cell % 8);
        GameRun.set(canvas, "cursorRow", cell / 8);
        // keyPressed is called directly because the loop thread that would deliver keys is
        // stopped.
        GameRun.call(canvas, "keyPressed", GameRun.FIRE);
        for (int i = 0; i < 500 && game.state() != 5; i++) {
            frames(1);
        }
        assertEquals(5, game.state());
    }

    private void turn(int[] cells) {
        pick(cells[0]);
        // The extra frame after each pick lets the game judge the pair, as in the miss test, where
        // one frame turns the cards back.
        frames(1);
        pick(cells[1]);
        frames(1);
    }
}
