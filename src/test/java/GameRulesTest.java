import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on, on the game's own objects in the running MIDlet: scoring and turns,
 * the bonus round, the saved content state and the licence answer.
 */
public class GameRulesTest {
    // Wedges of the first three rounds' wheel: 0 lose a turn, 2 is 600, 3 bankrupt, 5 free spin.
    static final int LOSE_A_TURN = 0, SIX_HUNDRED = 2, BANKRUPT = 3, FREE_SPIN = 5;

    @BeforeClass
    public static void startTheGame() {
        Host.fresh();
    }

    static Object loader() {
        return Host.get(Host.engine(), "contentLoader");
    }

    /** A new game on the bundled first item's puzzle for round k (3 is the bonus round). */
    static Object game(int round) throws Exception {
        Class<?> c = Host.gameClass("WordGame");
        Object g = c.getConstructor(Host.gameClass("GameScreen")).newInstance(Host.engine());
        Host.call(g, "start", Host.get(loader(), "sections[0].items[0].cells[" + round + "]"));
        return g;
    }

    static void state(Object g, int s) {
        Host.call(g, "setState", s);
    }

    /** Presses FIRE on the game (key code 0, action FIRE). */
    static void fire(Object g) {
        Host.call(g, "afterInput", 0, Canvas.FIRE);
    }

    /** Shows the letter as the current pick and presses FIRE. */
    static void pick(Object g, char letter) {
        ((byte[]) Host.get(g, "guess"))[Host.num(g, "guesses")] = (byte) letter;
        fire(g);
    }

    /** Chooses "buy a vowel" on the board. */
    static void buyVowel(Object g) {
        state(g, 2);
        Host.set(g, "selection", 2);
        fire(g);
    }

    /** Lets the wheel stop on wedge w and resolves it, as the tick after the slowdown does. */
    static void spinTo(Object g, int w) {
        state(g, 4);
        Host.set(g, "wheelIndex", w);
        Host.set(g, "ticks", 40);
        Host.call(g, "tick");
    }

    /** Ticks the result screen (state 9) until the game moves on. */
    static void finishResult(Object g) {
        for (int i = 0; i < 60 && Host.num(g, "state") == 9; i++) {
            Host.set(g, "ticks", 10);
            Host.call(g, "tick");
        }
    }

    @Test
    public void aConsonantScoresTheWedgeTimesItsMatchesOnce() throws Exception {
        Object g = game(0); // A PIECE OF CAKE
        spinTo(g, SIX_HUNDRED);
        assertEquals(5, Host.num(g, "state"));
        pick(g, 'C');
        assertEquals(1200, Host.num(g, "score"));
        assertEquals(3, Host.num(g, "result"));
        finishResult(g);
        assertEquals(2, Host.num(g, "state"));
        // A letter already called cannot be called again.
        spinTo(g, SIX_HUNDRED);
        pick(g, 'C');
        assertEquals(5, Host.num(g, "state"));
        // A miss costs a spin.
        pick(g, 'D');
        assertEquals(4, Host.num(g, "wheelLimit"));
        assertEquals(2, Host.num(g, "result"));
        assertEquals(1200, Host.num(g, "score"));
    }

    @Test
    public void aBoughtVowelCosts250AndScoresNothing() throws Exception {
        Object g = game(0);
        Host.set(g, "wheelIndex", SIX_HUNDRED);
        Host.set(g, "score", 1000);
        buyVowel(g);
        assertEquals(5, Host.num(g, "state"));
        assertEquals(750, Host.num(g, "score"));
        // Only vowels can be picked now.
        Host.call(g, "cycleLetter", 0, Canvas.UP);
        assertTrue((Boolean) Host.call(Host.gameClass("WordGame"), "isVowel", Host.num(g, "guess[0]")));
        pick(g, 'E');
        assertEquals(3, Host.num(g, "matches"));
        assertEquals(750, Host.num(g, "score"));
        // Buying needs 250 and a hidden vowel: DOWN stops at solve below that.
        Host.set(g, "score", 249);
        state(g, 2);
        Host.set(g, "selection", 1);
        Host.call(g, "afterInput", 0, Canvas.DOWN);
        assertEquals(1, Host.num(g, "selection"));
    }

    @Test
    public void bankruptLosesTheRoundScoreAndLoseATurnKeepsIt() throws Exception {
        Object g = game(0);
        Host.set(g, "score", 900);
        spinTo(g, LOSE_A_TURN);
        assertEquals(0, Host.num(g, "result"));
        assertEquals(900, Host.num(g, "score"));
        assertEquals(4, Host.num(g, "wheelLimit"));
        finishResult(g);
        assertEquals(2, Host.num(g, "state"));
        spinTo(g, BANKRUPT);
        assertEquals(1, Host.num(g, "result"));
        assertEquals(0, Host.num(g, "score"));
        assertEquals(3, Host.num(g, "wheelLimit"));
    }

    @Test
    public void theFreeSpinIsWonByAMatchAndOfferedWhenTheSpinsRunOut() throws Exception {
        Object g = game(0);
        spinTo(g, FREE_SPIN);
        pick(g, 'D');
        assertEquals(7, Host.num(g, "result"));
        assertFalse((Boolean) Host.get(g, "freeSpin"));
        finishResult(g);
        // A vowel bought while the wheel still rests there claims nothing, hit or miss.
        for (char vowel : new char[] {'U', 'E'}) {
            Host.set(g, "score", 250);
            buyVowel(g);
            pick(g, vowel);
            assertEquals(vowel == 'U' ? 2 : 3, Host.num(g, "result"));
            assertFalse((Boolean) Host.get(g, "freeSpin"));
            finishResult(g);
        }
        spinTo(g, FREE_SPIN);
        pick(g, 'P');
        assertEquals(6, Host.num(g, "result"));
        assertTrue((Boolean) Host.get(g, "freeSpin"));
        assertEquals(0, Host.num(g, "score"));
        // With no spins left the free spin is offered (screen 6); taking it gives one spin.
        Host.set(g, "wheelLimit", 0);
        finishResult(g);
        assertEquals(8, Host.num(g, "state"));
        Host.call(g, "option", true);
        assertEquals(2, Host.num(g, "state"));
        assertEquals(1, Host.num(g, "wheelLimit"));
        assertFalse((Boolean) Host.get(g, "freeSpin"));
    }

    @Test
    public void aWrongSolveCostsASpinAndARightOneEndsTheRound() throws Exception {
        Object g = game(0);
        state(g, 6);
        fire(g);
        assertEquals(8, Host.num(g, "result"));
        assertEquals(4, Host.num(g, "wheelLimit"));
        byte[] packed = (byte[]) Host.get(g, "settings.packed");
        System.arraycopy(packed, 0, (byte[]) Host.get(g, "letterState"), 0, 48);
        state(g, 6);
        fire(g);
        assertEquals(10, Host.num(g, "state"));
        assertTrue((Boolean) Host.get(g, "solved"));
    }

    @Test
    public void theBonusRoundGivesRSTLNEThenThreeConsonantsAVowelAndTheClock() throws Exception {
        Object g = game(3); // PAPER CLIP
        assertEquals(1, Host.num(g, "wheelLimit"));
        assertTrue(((boolean[]) Host.get(g, "usedLetters"))['R' - 'A']);
        spinTo(g, 2);
        int[][] values = (int[][]) Host.get(Host.gameClass("WordGame"), "scoreTable");
        assertEquals(values[3][2], Host.num(g, "score"));
        assertEquals(9, Host.num(g, "result"));
        assertEquals(3, Host.num(g, "matches")); // R, L and E
        finishResult(g);
        assertEquals(5, Host.num(g, "state"));
        pick(g, 'P');
        pick(g, 'C');
        pick(g, 'D');
        // The fourth pick is a vowel.
        assertTrue((Boolean) Host.call(Host.gameClass("WordGame"), "isVowel", Host.num(g, "guess[3]")));
        pick(g, 'A');
        assertEquals(10, Host.num(g, "result"));
        finishResult(g);
        assertEquals(6, Host.num(g, "state"));
        // A wrong solve keeps the player solving until the two minutes are up.
        fire(g);
        assertEquals(6, Host.num(g, "state"));
        assertEquals(120000, Host.num(g, "countdown"));
        Host.set(g, "revealTime", (int) System.currentTimeMillis() - 121000);
        Host.call(g, "tick");
        assertEquals(10, Host.num(g, "state"));
        assertEquals(0, Host.num(g, "roundTime"));
    }

    @Test
    public void theSavedStateReadsBackTheSameCountersAndPuzzles() throws Exception {
        Object loader = loader();
        Host.call(loader, "recordSection", 1, 2);
        int[] recent = (int[]) Host.get(loader, "recentGmids");
        recent[0] = 5;
        recent[1] = 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out);
        Host.call(loader, "writeState", print);
        Host.call(loader, "resetSections");
        Object parser = Host.get(loader, "parser");
        Host.call(parser, "setInput", new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        Host.call(parser, "readLine", true);
        Host.call(loader, "readState", parser);
        assertEquals(1, Host.num(loader, "ppids[0]"));
        assertEquals(2, Host.num(loader, "gmids[0]"));
        assertEquals(5, Host.num(loader, "recentGmids[0]"));
        assertEquals(3, Host.num(loader, "recentGmids[1]"));
        assertEquals(3, Host.num(loader, "sections[0].itemCount"));
        Object item = Host.call(loader, "findCurrentItem");
        assertEquals(2, Host.num(item, "gmid"));
        String blank = "%%%%%%%%%%%%";
        assertEquals(blank + "%%HOT%SOUP%%" + blank + blank, new String((byte[]) Host.get(item, "cells[3].packed")));
        assertEquals("FOOD", new String((byte[]) Host.get(item, "cells[3].raw"), 0, Host.num(item, "cells[3].length")));
    }

    @Test
    public void theCurrentItemAdvancesToTheEndOfThePack() throws Exception {
        Object loader = loader();
        Host.call(loader, "recordSection", 1, 0);
        for (int n = 0; n < 3; n++) {
            assertEquals(n, Host.num(Host.call(loader, "findCurrentItem"), "gmid"));
            Host.call(loader, "advanceItem");
        }
        assertNull(Host.call(loader, "findCurrentItem"));
        Host.call(loader, "refill");
        assertEquals(0, Host.num(Host.call(loader, "findCurrentItem"), "gmid"));
    }

    /** A local licence server that answers body after delay milliseconds. */
    static HttpServer licenceServer(String body, long delay) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            Host.pause(delay);
            byte[] b = body.getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        return server;
    }

    @Test
    public void savingWaitsUntilTheWorkerIsIdle() throws Exception {
        HttpServer server = licenceServer("FAILURE:EXPIRED:", 500);
        Object loader = loader();
        Host.set(Host.get(loader, "licence"), "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/status");
        try {
            // Holding the lock until saveOutput waits makes the worker take the task after that.
            synchronized (loader) {
                Host.call(loader, "startLoad", 1, 0);
                Host.call(loader, "saveOutput");
            }
            assertEquals(0, Host.num(loader, "state"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void takeSlotReturnsTheNewestMessageOfAParentOnce() throws Exception {
        Object loader = loader();
        Object[] slots = ((Object[]) Host.get(loader, "slots")).clone();
        int[][] idAndParent = {{7, 1}, {8, 0}, {9, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            Host.set(slots[i], "id", idAndParent[i][0]);
            Host.set(slots[i], "priority", idAndParent[i][1]);
        }
        Object first = Host.call(loader, "takeSlot", 1);
        assertSame(slots[2], first);
        assertSame(first, ((Object[]) Host.get(loader, "slots"))[3]);
        assertEquals(9, Host.num(loader, "recentGmids[0]"));
        assertSame(slots[0], Host.call(loader, "takeSlot", 1));
        assertEquals(7, Host.num(loader, "recentGmids[0]"));
        assertEquals(9, Host.num(loader, "recentGmids[1]"));
        assertNull(Host.call(loader, "takeSlot", 1));
        assertSame(slots[1], Host.call(loader, "takeSlot", 0));
    }

    /** The licence state StatusFetcher reads from an answer, or from no server when body is null. */
    static int licenceState(String body) throws Exception {
        HttpServer server = licenceServer(body, 0);
        int port = server.getAddress().getPort();
        if (body == null) server.stop(0);
        try {
            Object fetcher = Host.gameClass("StatusFetcher").getConstructor(javax.microedition.midlet.MIDlet.class)
                    .newInstance(Host.midlet());
            Host.set(fetcher, "url", "http://127.0.0.1:" + port + "/status");
            Host.call(fetcher, "fetch");
            return Host.num(fetcher, "state");
        } finally {
            if (body != null) server.stop(0);
        }
    }

    @Test
    public void theLicenceAnswerIsClassifiedByItsPrefix() throws Exception {
        assertEquals(5, licenceState("FAILURE:EXPIRED:"));
        assertEquals(4, licenceState("FAILURE:DB_ERROR:"));
        assertEquals(11, licenceState("FAILURE:SOMETHING_ELSE:"));
        assertEquals(12, licenceState("SUCCESS:"));
        assertEquals(3, licenceState(null));
    }
}
