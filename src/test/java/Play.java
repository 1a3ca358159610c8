import static org.junit.Assert.assertEquals;

import java.io.File;

/** Steps a player takes in the game, on a GameRun at 240x320. */
final class Play {
    /** A key that does nothing but end a card's flight or hold, as any key does. */
    static final int ANY = 48;

    static GameRun boot(File home) throws Exception {
        GameRun game = new GameRun(home, 240, 320);
        game.bootToMenu(false);
        return game;
    }

    /** The next start on the same records: the language is kept, so no language list. */
    static GameRun reboot(File home) throws Exception {
        GameRun game = new GameRun(home, 240, 320);
        game.skipLogos();
        game.waitScreen(21);
        game.key(GameRun.LEFT_SOFT);
        game.waitScreen(15);
        game.key(GameRun.RIGHT_SOFT);
        game.skipLogos();
        game.waitScreen(1);
        return game;
    }

    static int num(Object obj, String name) {
        return ((Number) GameRun.get(obj, name)).intValue();
    }

    static int num(GameRun game, String name) {
        return num(game.canvas(), name);
    }

    static long clock(GameRun game) {
        return (Long) GameRun.get(game.canvas(), "roundStart");
    }

    static Object board(GameRun game) {
        return GameRun.get(game.canvas(), "board");
    }

    static int[] values(GameRun game) {
        return (int[]) GameRun.get(board(game), "cardValues");
    }

    static int[] states(GameRun game) {
        return (int[]) GameRun.get(board(game), "cardStates");
    }

    static int count(int[] states, int state) {
        int n = 0;
        for (int s : states) {
            n += s == state ? 1 : 0;
        }
        return n;
    }

    /** The main menu item (2 NEW GAME .. 7 EXIT) chosen with the arrow keys, then FIRE. */
    static void menu(GameRun game, int item) {
        while (num(game, "menuCursor") != item) {
            game.key(GameRun.DOWN);
        }
        game.key(GameRun.FIRE);
    }

    /** NEW GAME, then mode 0 deal, 1 preview, 2 hard or 3 bonus from the mode menu. */
    static void start(GameRun game, int mode) {
        menu(game, 2);
        game.waitFor("the mode menu", () -> game.screen() == 2 && game.state() == 0);
        while (num(game, "optionCursor") != mode) {
            game.key(GameRun.DOWN);
        }
        game.key(GameRun.FIRE);
    }

    /** A deal-mode game in play: the deal is started, then skipped with FIRE. */
    static void deal(GameRun game) {
        start(game, 0);
        game.waitFor("the deal", () -> game.state() == 1);
        game.key(GameRun.FIRE);
        game.waitFor("play", () -> game.state() == 5);
    }

    static void tapCell(GameRun game, int cell) {
        int step = (Integer) game.stat("CardBoard", "cardWidth") + (Integer) game.stat("CardBoard", "cardGap");
        int top = (Integer) game.stat("CardBoard", "boardTop");
        game.tap(cell % 8 * step + step / 2, top + cell / 8 * step + step / 2);
    }

    /** Taps a card, then skips its flight and hold with keys; back in play when this returns. */
    static void turn(GameRun game, int cell) {
        tapCell(game, cell);
        game.waitFor("the card turned", () -> game.state() == 14 || game.state() == 15);
        game.key(ANY);
        game.key(ANY);
        game.waitFor("play again", () -> game.state() != 13 && game.state() != 14 && game.state() != 15
                && (num(game, "firstCardX") == -9999 || game.state() == 16));
    }

    /** Turns two cards; on return the pair has left the board or both cards are back. */
    static void turn(GameRun game, int a, int b) {
        turn(game, a);
        turn(game, b);
        game.waitFor("the pair judged", () -> num(game, "secondCardX") == -9999 || game.state() == 16);
    }

    /** Two face-down cells with the same value (match true) or with different values. */
    static int[] cells(GameRun game, boolean match) {
        int[] v = values(game), s = states(game);
        for (int a = 0; a < 64; a++) {
            for (int b = a + 1; b < 64; b++) {
                if (s[a] == 1 && s[b] == 1 && (v[a] == v[b]) == match) {
                    return new int[] {a, b};
                }
            }
        }
        throw new AssertionError("no such cards");
    }

    static void assertPair(GameRun game, int[] cells) {
        assertEquals(values(game)[cells[0]], values(game)[cells[1]]);
    }
}
