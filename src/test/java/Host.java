import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs wof2005 in MicroEmulator without a window, as the README starts it, and reaches the game's
 * objects, which live in the emulator's MIDlet class loader, by reflection.
 */
final class Host {
    static final String JAD = "src/main/jad/wof2005.jad";
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    private static boolean booted;

    /** Starts the MIDlet, or starts it again on the same host and record store. */
    static MIDlet start() {
        if (booted && midlet().getClass().getName().equals("wof2005")) call(canvas(), "quit", true);
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", JAD, "wof2005"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("wof2005"));
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet, cuts the splashes short and waits for the main menu. */
    static MIDlet startToMenu() {
        MIDlet m = start();
        waitFor("the main menu", () -> {
            key('0');
            return screen() == 1;
        });
        return m;
    }

    /** Starts the MIDlet on an empty record store and waits for the main menu. */
    static MIDlet fresh() {
        if (booted) {
            try {
                MIDletBridge.getRecordStoreManager().deleteRecordStore("wf");
            } catch (Exception e) {
                // No store yet.
            }
        }
        return startToMenu();
    }

    /** The phone key ('2' to '9') that carries the letter. */
    static int keyFor(int letter) {
        byte[] ranges = (byte[]) get(gameClass("WordGame"), "letterRanges");
        int k = 0;
        while (letter >= ranges[k + 1]) k++;
        return '2' + k;
    }

    /** Picks a letter in game state 5 (its key until it shows, then FIRE). */
    static void pickLetter(int letter) {
        Object g = game();
        int guesses = num(g, "guesses");
        for (int i = 0; i < 6 && num(g, "guess[" + guesses + "]") != letter; i++) key(keyFor(letter));
        assertEquals(letter, num(g, "guess[" + guesses + "]"));
        key(FIRE);
    }

    /** From game state 2, chooses solve. */
    static void chooseSolve() {
        Object g = game();
        while (num(g, "selection") != 1) key(num(g, "selection") == 0 ? DOWN : UP);
        key(FIRE);
        waitGame(6);
    }

    /** In game state 6, types the answer into the hidden cells. */
    static void typeAnswer() {
        Object g = game();
        byte[] packed = (byte[]) get(g, "settings.packed");
        boolean[] guessed = (boolean[]) get(g, "guessed");
        int hidden = 0;
        for (int i = 0; i < 48; i++) if (packed[i] >= 'A' && packed[i] <= 'Z' && !guessed[i]) hidden++;
        for (int n = 0; n < hidden; n++) {
            int cell = num(g, "cursor");
            for (int i = 0; i < 6 && num(g, "letterState[" + cell + "]") != packed[cell]; i++) key(keyFor(packed[cell]));
            key(RIGHT);
        }
    }

    /** Solves the puzzle on the board and waits for the round's end. */
    static void solve() {
        chooseSolve();
        typeAnswer();
        key(FIRE);
        waitGame(10);
    }

    /** From the main menu, "Play" and on past the pack's description to the round intro (9). */
    static void toRoundIntro() {
        pick(1);
        waitFor("the round intro", () -> {
            if (screen() == 8) key(FIRE);
            return screen() == 9;
        });
    }

    /** Plays a whole game from the main menu by solving every puzzle, up to the summary (14). */
    static void playGame() {
        toRoundIntro();
        solveRoundsFrom(0);
        playBonusRound();
        key(FIRE);
        key(FIRE);
        waitScreen(14);
    }

    /** From the round intro (9), solves the rounds left and goes on to the bonus round's board. */
    static void solveRoundsFrom(int first) {
        for (int round = first; round < 3; round++) {
            waitScreen(9);
            key(FIRE);
            waitGame(2);
            solve();
            key(FIRE);
            waitScreen(11);
            key(FIRE);
        }
        waitScreen(12);
        key(FIRE);
        waitScreen(9);
        key(FIRE);
    }

    /** Spins, picks three consonants and a vowel, and solves the bonus round. */
    static void playBonusRound() {
        waitGame(2);
        key(FIRE);
        waitGame(3);
        key(FIRE);
        waitGame(5);
        Object g = game();
        for (int i = 0; i < 3; i++) {
            int c = 'B';
            while (((boolean[]) get(g, "usedLetters"))[c - 'A'] || "AEIOU".indexOf(c) >= 0) c++;
            pickLetter(c);
        }
        pickLetter('A');
        waitGame(6);
        typeAnswer();
        key(FIRE);
        waitGame(10);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object canvas() {
        return get(midlet(), "canvas");
    }

    static Object engine() {
        return get(canvas(), "engine");
    }

    static Object game() {
        return get(engine(), "game");
    }

    static int screen() {
        Object e = engine();
        return e == null ? -1 : ((Integer) get(e, "state")).intValue();
    }

    static int gameState() {
        return ((Number) get(game(), "state")).intValue();
    }

    static int num(Object o, String path) {
        return ((Number) get(o, path)).intValue();
    }

    /** Presses a device key through the host's display, on its event thread. */
    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        pause(60);
    }

    /** Keys in the menu until the focused item is index i; soft keys move with RIGHT. */
    static void focus(int i) {
        Object menu = get(engine(), "menu");
        for (int n = 0; num(menu, "focusIndex") != i; n++) {
            if (n > 20) throw new AssertionError("no item " + i + " on screen " + screen());
            key(num(menu, "focusIndex") < num(menu, "focusableCount") ? DOWN : RIGHT);
        }
    }

    static void pick(int item) {
        focus(item);
        key(FIRE);
    }

    static void waitScreen(int s) {
        waitFor("screen " + s, () -> screen() == s);
    }

    static void waitGame(int s) {
        waitFor("game state " + s, () -> gameState() == s);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (c.ok()) return;
            } catch (Exception e) {
                // Not there yet.
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field path such as "settings.round"; "[i]" indexes an array. */
    static Object get(Object o, String path) {
        for (String name : path.split("\\.")) {
            int at = name.indexOf('[');
            o = field(o, at < 0 ? name : name.substring(0, at));
            if (at >= 0) o = java.lang.reflect.Array.get(o, Integer.parseInt(name.substring(at + 1, name.length() - 1)));
        }
        return o;
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = find(o, name);
            Class<?> t = f.getType();
            if (t == byte.class) value = ((Number) value).byteValue();
            else if (t == short.class) value = ((Number) value).shortValue();
            f.set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count; a Class target calls a static method. */
    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A class of the running game, from the MIDlet's class loader. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object o, String name) {
        try {
            Field f = find(o, name);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
