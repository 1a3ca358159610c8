import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ScoreService;

/** Online scores against the score service stand-in: submit, refusal and no service, download. */
public class OnlineScoresTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final ScoreService service;
    private GameRun game;
    private Object menu;

    public OnlineScoresTest() throws Exception {
        service = ScoreService.start(0);
        service.delayMillis = 500;                    // long enough to see the waiting pages
    }

    @After
    public void stop() {
        service.stop();
        if (game != null) {
            game.close();
        }
    }

    /** Boots with the descriptor pointed at the test's service, then a new score named AD, at the nick. */
    private void startWithNewScore() throws Exception {
        File jad = home.newFile("LovePairs.jad");
        String text = new String(Files.readAllBytes(new File("src/main/resources/LovePairs.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("SCORE-SERVICE-URL: .*",
                "SCORE-SERVICE-URL: http://127.0.0.1:" + service.port() + "/score?q=").getBytes("UTF-8"));
        game = new GameRun(home.getRoot(), 240, 320, jad.getPath());
        game.bootToMenu(false);
        newScore(300);
        game.key('2');
        game.key('3');
        game.key(GameRun.LEFT_SOFT);                 // keeps the name "AD"
        assertEquals(2, state());
        game.key(GameRun.RIGHT_SOFT);                // SEND: no nick yet, the page asking for one
        assertEquals(4, state());
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(1, state());
    }

    /** As a finished game does it (CardMatchCanvas): the first table takes the score, name entry opens. */
    private void newScore(int score) {
        Object midlet = game.stat("MainMidlet", "instance");
        GameRun.call(midlet, "showMenu", false);
        menu = game.stat("MainMidlet", "menu");
        GameRun.call(menu, "beginAddScore", score);
        GameRun.call(midlet, "showMenu", true);
        game.waitFor("name entry", () -> game.current() == menu);
    }

    private int state() {
        return (Integer) GameRun.get(menu, "state");
    }

    /** Presses the key and gives the pages shown until the given one. */
    private List<Integer> pagesUntil(int key, int last) {
        List<Integer> seen = new ArrayList<>(Arrays.asList(state()));
        game.key(key);
        game.waitFor("page " + last, () -> {
            int s = state();
            if (seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return s == last;
        });
        return seen;
    }

    private Object table(String name) {
        return GameRun.get(menu, name);
    }

    /** The tables as the record stores hold them: a new HighScoreCanvas loads them. */
    private void reload() {
        game.setStat("MainMidlet", "menu", null);
        GameRun.call(game.stat("MainMidlet", "instance"), "showMenu", false);
        menu = game.stat("MainMidlet", "menu");
    }

    private void sendNick() {
        game.key('4');
        game.key('5');
        assertEquals(Arrays.asList(1, 3, 5, 2), pagesUntil(GameRun.LEFT_SOFT, 2));
    }

    @Test
    public void submitSendsNameNickAndScoreAndKeepsTheServiceId() throws Exception {
        service.answer("add,ZED,ZZ,pairs,50");
        startWithNewScore();
        sendNick();                                  // checking, saving, the table
        reload();
        assertEquals(2, ((int[][]) table("serverIds"))[0][0]);
        assertTrue(((boolean[][]) table("editable"))[0][0]);   // sent: the right soft key offers ONLINE
        assertEquals("AD", ((String[][]) table("playerNames"))[0][0]);
        assertEquals("GJ", ((String[][]) table("playerNicks"))[0][0]);
        assertEquals("ss:OK2,AD,300|1,ZED,50", service.answer("synchronize,,,pairs"));
    }

    @Test
    public void aHeldNickIsRefusedAndNoServiceKeepsTheRow() throws Exception {
        service.answer("add,ZED,GJ,pairs2,50");     // another name holds GJ
        startWithNewScore();
        game.key('4');
        game.key('5');
        assertEquals(Arrays.asList(1, 3, 7), pagesUntil(GameRun.LEFT_SOFT, 7));
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(4, state());
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(1, state());                    // the nick again
        service.stop();
        game.key('6');
        game.key(GameRun.LEFT_SOFT);
        game.waitFor("the error page", () -> state() == 6);
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(2, state());
        reload();
        assertEquals("AD", ((String[][]) table("playerNames"))[0][0]);
        assertEquals(300, ((int[][]) table("scores"))[0][0]);
        assertEquals(-1, ((int[][]) table("serverIds"))[0][0]);
        assertFalse(((boolean[][]) table("editable"))[0][0]);  // still to send
    }

    @Test
    public void downloadTakesTheServiceTopAndTheRanksOfOwnRows() throws Exception {
        for (int i = 1; i <= 10; i++) {              // ids 1-10, scores 940 down to 310
            service.answer("add,P" + i + ",N" + i + ",pairs," + (1010 - i * 70));
        }
        startWithNewScore();
        sendNick();                                  // id 11, eleventh of the service's table
        newScore(200);
        game.key(GameRun.LEFT_SOFT);                 // AD again: SEND takes the nick of AD's sent row
        assertEquals(Arrays.asList(2, 3, 5, 2), pagesUntil(GameRun.RIGHT_SOFT, 2));
        game.key(GameRun.RIGHT_SOFT);
        assertEquals(9, state());                    // the explanation
        assertEquals(Arrays.asList(9, 8, 2), pagesUntil(GameRun.LEFT_SOFT, 2));
        reload();
        String[] names = ((String[][]) table("playerNames"))[0];
        assertArrayEquals(new String[] {"P1", "P2", "P3", "P4", "P5", "P6", "P7", "AD", "AD"}, names);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 11, 12}, ((int[][]) table("ranks"))[0]);
        assertArrayEquals(new int[] {300, 200}, Arrays.copyOfRange(((int[][]) table("scores"))[0], 7, 9));
    }
}
