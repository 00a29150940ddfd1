/*
 * Exercises host-free rules with JUnit 4: RatingBar's level thresholds, TokenReader's key=value
 * scanning with decimal and hex parsing, TextBlock's line breaks and ScrollMenu's focus movement.
 * The helpers build fresh fixtures for each test, so tests share no state.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Rules that need no host: ratings, the key=value reader, text lines and menu focus. */
public class RulesTest {
    @Test
    public void ratingLevelCountsTheThresholdsReached() {
        // Boundaries trace the thresholds: 0 gives level 0, 1 through 2500 give 1, 2501 starts
        // level 2, and 70001 reaches the top level of 10.
        assertEquals(0, RatingBar.levelFor(0));
        assertEquals(1, RatingBar.levelFor(1));
        assertEquals(1, RatingBar.levelFor(2500));
        assertEquals(2, RatingBar.levelFor(2501));
        assertEquals(9, RatingBar.levelFor(70000));
        assertEquals(10, RatingBar.levelFor(70001));
        assertEquals(10, RatingBar.levelFor(1000000));
    }

    static TokenReader reader(String text) {
        TokenReader r = new TokenReader();
        // The keyword order fixes getMatch results: ppid gives 0, gmid 1, dsc 2 and an unlisted
        // key -1; GMID matching gmid shows case is ignored.
        r.setKeywords(new String[] {"ppid", "gmid", "dsc"});
        r.setInput(new DataInputStream(new ByteArrayInputStream(text.getBytes())));
        return r;
    }

    static String value(TokenReader r) {
        // Reads the current value from the reader's buffer, using the length recorded by the last
        // readLine.
        return new String(r.wordBuffer, 0, r.valueLength);
    }

    @Test
    public void readerTakesKeysQuotedValuesAndEscapes() throws Exception {
        // Each readLine returns one pair: GMID=7, dsc with a double-quoted value keeping its
        // space, nm where / escapes the quote, e where / escapes the space, then ppid on the next
        // line.
        TokenReader r = reader("GMID=7 dsc=\"two words\" x= nm='it/'s' e=a/ b\n  ppid=1\n");
        assertTrue(r.readLine(false));
        assertEquals(1, r.getMatch());
        assertEquals(7, r.parseDecimal());
        assertTrue(r.readLine(false));
        assertEquals(2, r.getMatch());
        assertEquals("two words", value(r));
        // A key with an empty value is skipped.
        assertTrue(r.readLine(false));
        // Having passed over x, readLine returned nm, which is not a keyword.
        assertEquals(-1, r.getMatch());
        assertEquals("it's", value(r));
        assertTrue(r.readLine(false));
        assertEquals("a b", value(r));
        // The line ends for a single-line read; a multi-line read goes on to the next.
        assertFalse(r.readLine(false));
        assertTrue(r.readLine(true));
        assertEquals(0, r.getMatch());
        assertFalse(r.readLine(true));
    }

    @Test
    public void readerParsesDecimalAndHex() throws Exception {
        TokenReader r = reader("a=42 b=0x1F c=1f d=4x e=0x0FF");
        r.readLine(false);
        assertEquals(42, r.parseDecimal());
        r.readLine(false);
        // A 0x prefix lets parseDecimal read hex, so b gives 31 both ways; c=1f fails decimal with
        // -1 but parses as hex, and d=4x fails both.
        assertEquals(31, r.parseDecimal());
        assertEquals(31, r.parseHex());
        r.readLine(false);
        assertEquals(-1, r.parseDecimal());
        assertEquals(31, r.parseHex());
        r.readLine(false);
        assertEquals(-1, r.parseDecimal());
        assertEquals(-1, r.parseHex());
        r.readLine(false);
        // Leading zeros after the prefix are accepted: 0x0FF gives 255.
        assertEquals(255, r.parseDecimal());
    }

    @Test
    public void aShortTextStillBreaksAtItsNewlines() {
        byte[] text = "ONE\nTWO".getBytes();
        TextBlock t = new TextBlock(text, 0, text.length, TextBlock.MULTILINE, LayoutConstants.textStyle);
        // The caller sizes lineBreaks before setWidth fills it.
        t.lineBreaks = new short[5];
        t.setWidth(176);
        // The values read as start and length pairs, 0,3 for ONE and 4,3 for TWO, with -1 after
        // the last line.
        assertArrayEquals(new short[] {0, 3, 4, 3, -1}, t.lineBreaks);
    }

    static ScrollMenu menu(TextBlock... items) {
        // Width and height are set directly, and the two trailing items form the soft key row at
        // indices 3 and 4, after the three list items.
        ScrollMenu m = new ScrollMenu(null, LayoutConstants.plainStyle, LayoutConstants.listStyle,
                LayoutConstants.trackStyle, LayoutConstants.thumbStyle, LayoutConstants.softKeyRowStyle,
                0, 0, 0, 0, 0);
        m.width = 176;
        m.height = 220;
        for (TextBlock t : items) m.addItem(t);
        m.addTrailingItem(new TextBlock(null, 0, 0, 0, LayoutConstants.labelStyle));
        m.addTrailingItem(new TextBlock(null, 0, 0, 0, LayoutConstants.labelStyle));
        return m;
    }

    static TextBlock item(boolean focusable) {
        TextBlock t = new TextBlock(null, 0, 0, 0, LayoutConstants.textStyle);
        // A false visible flag keeps the item out of focusableCount, as the skip test shows.
        t.visible = focusable;
        return t;
    }

    @Test
    public void menuFocusMovesDownIntoTheSoftKeysAndWraps() {
        ScrollMenu m = menu(item(true), item(true), item(true));
        m.layout();
        assertEquals(0, m.focusIndex);
        m.handleKey(Canvas.DOWN);
        m.handleKey(Canvas.DOWN);
        m.handleKey(Canvas.DOWN);
        // Three DOWNs from item 0 pass items 1 and 2 and land on the first soft key.
        assertEquals(3, m.focusIndex);
        // LEFT and RIGHT cycle within the soft key row.
        m.handleKey(Canvas.RIGHT);
        assertEquals(4, m.focusIndex);
        m.handleKey(Canvas.RIGHT);
        assertEquals(3, m.focusIndex);
        m.handleKey(Canvas.LEFT);
        assertEquals(4, m.focusIndex);
        // DOWN from the soft keys wraps to the first item; UP from it goes to the soft keys.
        m.handleKey(Canvas.DOWN);
        assertEquals(0, m.focusIndex);
        m.handleKey(Canvas.UP);
        assertEquals(3, m.focusIndex);
        m.handleKey(Canvas.UP);
        assertEquals(2, m.focusIndex);
        assertTrue(m.getFocusedItem().selected);
        // UP has marked item 2 as selected, and FIRE on it returns false.
        assertFalse(m.handleKey(Canvas.FIRE));
    }

    @Test
    public void menuFocusSkipsItemsThatAreNotFocusable() {
        TextBlock label = item(false);
        TextBlock last = item(true);
        ScrollMenu m = menu(item(true), label, last);
        m.layout();
        // Only two of three items can take focus, so DOWN from the first skips label.
        assertEquals(2, m.focusableCount);
        m.handleKey(Canvas.DOWN);
        assertSame(last, m.getFocusedItem());
        assertFalse(label.selected);
    }
}
