/*
 * Drives the wof2005 MIDlet through Host's headless emulator by pressing device keys and waiting
 * on engine screen numbers and game states, then reads the game's own fields by reflection to
 * check each job a player reaches. Most tests begin with Host.fresh, which deletes the "wf" record
 * store and restarts to the main menu, so each starts from the same saved state. A few restart
 * with startToMenu, which keeps the store, to check what was saved. Each key press goes through
 * the host's display, so a step must wait for the expected screen before pressing the next key.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** One test for each job a player reaches, started and keyed as the host does it. */
public class JobsTest {
    /**
     * Main menu indexes as focused by Host.pick; index 0, used by the buy test, comes before PLAY.
     */
    static final int PLAY = 1, HELP = 2, SETTINGS = 3, GET_PUZZLES = 4, EXIT = 5;

    /**
     * Decodes only the visible slice of the block's byte array, from start for length bytes, in
     * the platform default charset.
     */
    static String text(Object textBlock) {
        byte[] t = (byte[]) Host.get(textBlock, "text");
        return new String(t, Host.num(textBlock, "start"), Host.num(textBlock, "length"));
    }

    /**
     * Expected texts come from MediaLoader's static string table, so the assertions follow
     * whatever wording the game loaded.
     */
    static String string(int i) {
        return new String(((byte[][]) Host.get(Host.gameClass("MediaLoader"), "strings"))[i]);
    }

    @Test
    public void startShowsThreeSplashesThenTheMainMenu() throws Exception {
        Host.start();
        Object midlet = Host.midlet();
        // Host.start returns before the menu shows, so this waits for the splashes to run out on
        // their own; splashIndex then stands at 3.
        Host.waitScreen(1);
        assertEquals(3, Host.num(midlet, "splashIndex"));
        assertEquals("Puzzle Wheel 1.0.0", string(0));
        // A list with a missing image and no '~' after its last string loads the rest.
        Class<?> media = Host.gameClass("MediaLoader");
        // The new loader writes into these static tables; they are put back in finally so later
        // tests see the game's own images and strings.
        Object images = Host.get(media, "images"), strings = Host.get(media, "strings");
        try {
            Object loader = media.getConstructor().newInstance();
            // Two image names, the first not found, then two strings split by '~' with none after
            // the last; the asserts show logo.png still lands in images[1] and "B" is still read.
            Host.set(loader, "source", new ByteArrayInputStream("2 missing.png logo.png 2 A~B".getBytes()));
            Host.set(loader, "buffer", new byte[32]);
            Host.set(loader, "scratch", new byte[64]);
            Host.call(loader, "loadImages");
            Host.call(loader, "loadStrings");
            assertNotNull(Host.get(media, "images[1]"));
            assertEquals("B", string(1));
        } finally {
            Host.set(media, "images", images);
            Host.set(media, "strings", strings);
        }
    }

    @Test
    public void playAGameFromSpinToRatings() {
        Host.fresh();
        Host.pick(PLAY);
        Host.waitScreen(8);
        Host.key(Host.FIRE);
        Host.waitScreen(9);
        assertEquals("PHRASE", text(Host.get(Host.engine(), "valueBlocks[0]")));
        Host.key(Host.FIRE);
        Host.waitGame(2);
        Object g = Host.game();
        // Spin; the wheel is stopped on wedge 1, 400, and C is called: two in A PIECE OF CAKE.
        Host.key(Host.FIRE);
        Host.waitGame(3);
        Host.key(Host.FIRE);
        Host.waitGame(4);
        // Set while the wheel is in state 4, so it comes to rest on wedge 1; two C's at 400 each
        // give the 800 checked below.
        Host.set(g, "wheelIndex", 1);
        Host.waitGame(5);
        Host.pickLetter('C');
        Host.waitGame(2);
        assertEquals(800, Host.num(g, "score"));
        Host.solve();
        Host.key(Host.FIRE);
        Host.waitScreen(11);
        assertEquals("$800", text(Host.get(Host.engine(), "valueBlocks[0]")));
        Host.key(Host.FIRE);
        Host.solveRoundsFrom(1);
        Host.playBonusRound();
        int prize = Host.num(g, "score");
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitScreen(14);
        // Rounds two and three are solved without spinning and add 500 each, on top of the 800
        // from round one and the bonus prize.
        assertEquals(800 + 500 + 500 + prize, Host.num(g, "bonus"));
        Host.key(Host.FIRE);
        Host.waitScreen(15);
        Host.key(Host.FIRE);
        // After the ratings the next game may open on the round intro (9) or on the pack's
        // description (8).
        Host.waitFor("the next game", () -> Host.screen() == 9 || Host.screen() == 8);
    }

    @Test
    public void aGameMovesToTheNextPuzzleAndTheStoreKeepsIt() {
        Host.fresh();
        Host.playGame();
        Object loader = Host.get(Host.engine(), "contentLoader");
        // One finished game moves the current item from gmid 0 to 1; the restart below, which
        // keeps the store, must read the same value back.
        assertEquals(1, Host.num(Host.call(loader, "findCurrentItem"), "gmid"));
        Host.startToMenu();
        loader = Host.get(Host.engine(), "contentLoader");
        assertEquals(1, Host.num(Host.call(loader, "findCurrentItem"), "gmid"));
        byte[] record = (byte[]) Host.get(Host.gameClass("ContentLoader"), "recordBytes");
        assertTrue(record[3] > 0);
        // The pack used up: screen 16 offers it again.
        Host.call(loader, "recordSection", 1, 3);
        Host.pick(PLAY);
        Host.waitScreen(16);
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        assertEquals(0, Host.num(Host.call(loader, "findCurrentItem"), "gmid"));
    }

    @Test
    public void backPausesTheGameAndTheHostPauseDoesToo() {
        Host.fresh();
        Host.toRoundIntro();
        Host.key(Host.FIRE);
        Host.waitGame(2);
        // BACK on the board opens the pause menu (5); its item 0 leads to screen 10, where DOWN
        // moves the game's selection to 1.
        Host.key(Host.BACK);
        Host.waitScreen(5);
        Host.pick(0);
        Host.waitScreen(10);
        Host.key(Host.DOWN);
        assertEquals(1, Host.num(Host.game(), "selection"));
        // Called directly as the host would call them; menuPaused is set on pause and cleared on
        // resume, which returns to screen 5.
        Host.call(Host.midlet(), "pauseApp");
        assertTrue((Boolean) Host.get(Host.engine(), "menuPaused"));
        Host.call(Host.midlet(), "startApp");
        Host.waitScreen(5);
        assertFalse((Boolean) Host.get(Host.engine(), "menuPaused"));
        Host.pick(2);
        Host.waitScreen(1);
    }

    @Test
    public void settingsToggleAndAreSavedOnLeaving() {
        Host.fresh();
        Host.pick(SETTINGS);
        Host.waitScreen(2);
        Host.pick(1);
        // Leaving with BACK writes the record; its first three bytes hold the settings, and item 1
        // toggled gives {0, 1, 0}.
        Host.key(Host.BACK);
        Host.waitScreen(1);
        byte[] record = (byte[]) Host.get(Host.gameClass("ContentLoader"), "recordBytes");
        assertArrayEquals(new byte[] {0, 1, 0}, new byte[] {record[0], record[1], record[2]});
        Host.startToMenu();
        record = (byte[]) Host.get(Host.gameClass("ContentLoader"), "recordBytes");
        assertEquals(1, record[1]);
    }

    @Test
    public void helpShowsTheChosenTopic() {
        Host.fresh();
        Host.pick(HELP);
        Host.waitScreen(3);
        Host.pick(2);
        Host.waitScreen(4);
        assertEquals(string(16), text(Host.get(Host.engine(), "textBlock")));
        assertEquals(string(96), text(Host.get(Host.engine(), "contentBlock")));
        Host.key(Host.BACK);
        Host.waitScreen(3);
    }

    @Test
    public void downloadIsRefusedByTheLicenceStandIn() throws Exception {
        // A separate licence server process; reading its first output line waits until it has
        // started before the download is tried.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java")
                .redirectErrorStream(true).start();
        try {
            new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            Host.fresh();
            // From the main menu's jump item.
            Host.pick(GET_PUZZLES);
            Host.waitScreen(17);
            Host.pick(0);
            Host.waitScreen(21);
            // Screen 21 shows string 109 when the server refuses the download.
            assertEquals(string(109), text(Host.get(Host.engine(), "contentBlock")));
            // From "no more puzzles".
            Host.key(Host.FIRE);
            Host.waitScreen(1);
            Host.call(Host.get(Host.engine(), "contentLoader"), "recordSection", 1, 3);
            Host.pick(PLAY);
            Host.waitScreen(16);
            // On screen 16 item 1 leads to the download screen, the same route as the main menu's
            // jump item.
            Host.pick(1);
            Host.waitScreen(17);
            Host.pick(0);
            Host.waitScreen(21);
            assertEquals(string(109), text(Host.get(Host.engine(), "contentBlock")));
        } finally {
            // The process is ended and awaited so that no server answers in the last case below.
            stub.destroy();
            stub.waitFor();
        }
        // With no licence server the refusal is a failed connection.
        Host.key(Host.FIRE);
        Host.waitScreen(1);
        Host.pick(GET_PUZZLES);
        Host.waitScreen(17);
        Host.pick(0);
        Host.waitScreen(21);
        assertEquals(string(110), text(Host.get(Host.engine(), "contentBlock")));
    }

    @Test
    public void jumpMenuItemStandsBeforeTheLastItem() {
        Host.fresh();
        Object menu = Host.get(Host.engine(), "menu");
        // Six items, with "Get puzzles" at index 4 just before the exit item at index 5.
        assertEquals(6, ((java.util.Vector<?>) Host.get(menu, "items")).size());
        assertEquals("Get puzzles", text(Host.get(Host.engine(), "itemBlocks[4]")));
        assertEquals(string(13), text(Host.get(Host.engine(), "itemBlocks[5]")));
    }

    @Test
    public void exitAsksThenQuits() {
        Host.fresh();
        Host.pick(EXIT);
        Host.waitScreen(23);
        Host.key(Host.BACK);
        Host.waitScreen(1);
        Host.pick(EXIT);
        Host.waitScreen(23);
        // Kept before quitting, since after the quit Host.canvas would read the launcher's MIDlet
        // instead.
        Object canvas = Host.canvas();
        Host.pick(1);
        Host.waitFor("the quit", () -> (Boolean) Host.get(canvas, "finished"));
        Host.waitFor("the host's launcher", () -> !Host.midlet().getClass().getName().equals("wof2005"));
    }

    @Test
    public void buyTheFullVersionAsksTheHostThenQuits() {
        Host.fresh();
        Object canvas = Host.canvas();
        Host.pick(0);
        Host.waitFor("the quit", () -> (Boolean) Host.get(canvas, "finished"));
    }

    @Test
    public void aFailureShowsTheErrorAlert() {
        Host.fresh();
        Object canvas = Host.canvas();
        // A broken screen table fails the next key press.
        ((byte[][]) Host.get(Host.gameClass("GameScreen"), "data"))[3] = null;
        Host.pick(HELP);
        Host.waitFor("the alert", () -> ((Display) Host.get(canvas, "display")).getCurrent() instanceof Alert);
        Alert alert = (Alert) ((Display) Host.get(canvas, "display")).getCurrent();
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString().startsWith("The game has stopped.\n"));
        assertTrue((Boolean) Host.get(canvas, "failed"));
        // The host's exit still ends the MIDlet.
        Host.call(Host.midlet(), "destroyApp", true);
        Host.waitFor("the host's launcher", () -> !Host.midlet().getClass().getName().equals("wof2005"));
    }
}
