/**
 * Static layout data for the 176x220 screen: border styles, font metrics, the wheel, the board
 * frame, the panel and the score box shutter.
 */
public final class LayoutConstants {
    // Menu frames: without and with a title.
    public static final BorderStyle plainStyle = BorderStyle.PLAIN;
    public static final BorderStyle headerStyle = BorderStyle.RAISED;
    // ScrollMenu parts in constructor order: list body, scroll track, scroll thumb, soft key row.
    public static final BorderStyle listStyle = BorderStyle.SUNKEN;
    public static final BorderStyle trackStyle = BorderStyle.EMPTY;
    public static final BorderStyle thumbStyle = BorderStyle.RAISED;
    public static final BorderStyle softKeyRowStyle = BorderStyle.EMPTY;
    // List items and body text; labelStyle frames soft keys and focused items.
    public static final BorderStyle textStyle = BorderStyle.withInsets(2, 2, 1, 1);
    public static final BorderStyle labelStyle = BorderStyle.PLAIN;
    // Leaves room on the left for the 12x12 check box.
    public static final BorderStyle checkboxStyle = BorderStyle.withInsets(15, 1, 3, 2);
    // Download progress bar frame and fill.
    public static final BorderStyle barFrameStyle = BorderStyle.SUNKEN;
    public static final BorderStyle barFillStyle = BorderStyle.EMPTY;
    // Game screen: choice tabs, status texts and the panel message.
    public static final BorderStyle messageStyle = BorderStyle.withInsets(3, 0, 2, 1);
    public static final BorderStyle timerStyle = BorderStyle.withInsets(2, 0, 1, 1);
    public static final BorderStyle panelStyle = BorderStyle.EMPTY;

    // Fonts 0-2: glyph width, gap between glyphs, line height and gap between lines.
    public static final byte[] letterWidths = {5, 7, 7};
    public static final byte[] letterGaps = {1, 1, 1};
    public static final byte[] textHeights = {7, 9, 9};
    public static final byte[] lineGaps = {2, 2, 2};

    // Wheel slot s covers 20*s to 20*s+20 degrees about the centre, radius 67. Spoke ends at 20*s
    // degrees; the others are top-left corners at the slot's middle angle: icons (12x12) at radius
    // 50, value tiles (12x12 frames) at 40, knobs (6x6) at 61 and pins (4x4) at 27. Drawing adds 1
    // to each x and to the icon, knob and pin y.
    public static final byte[] handX = {67, 63, 51, 34, 12, -12, -33, -51, -63, -67, -63, -51, -34, -12, 12, 34, 51, 63};
    public static final byte[] handY = {0, -23, -43, -58, -66, -66, -58, -43, -23, 0, 23, 43, 58, 66, 66, 58, 43, 23};
    public static final byte[] iconX = {42, 36, 25, 10, -7, -24, -39, -50, -56, -56, -50, -39, -24, -7, 10, 25, 36, 42};
    public static final byte[] iconY = {-16, -32, -45, -54, -57, -54, -45, -32, -16, 2, 18, 31, 40, 43, 40, 31, 18, 2};
    public static final byte[] tileX = {32, 28, 19, 7, -7, -21, -33, -42, -46, -46, -42, -33, -21, -7, 7, 19, 28, 32};
    public static final byte[] tileY = {-13, -26, -37, -44, -46, -44, -37, -26, -13, 1, 14, 25, 32, 34, 32, 25, 14, 1};
    public static final byte[] knobX = {56, 49, 35, 17, -4, -25, -43, -57, -64, -64, -57, -43, -25, -4, 17, 35, 49, 56};
    public static final byte[] knobY = {-15, -34, -51, -61, -65, -61, -51, -34, -15, 7, 27, 43, 53, 57, 53, 43, 27, 7};
    public static final byte[] pinX = {24, 20, 14, 6, -3, -12, -20, -26, -30, -30, -26, -20, -12, -3, 6, 14, 20, 24};
    public static final byte[] pinY = {-8, -16, -24, -28, -30, -28, -24, -16, -8, 2, 11, 18, 22, 24, 22, 18, 11, 2};

    // Board (165x69, cells from 5,5 on a 13x15 pitch): its edge as x1, y1, x2, y2 lines, and a
    // frame path of alternating x and y values that cuts round the four empty corner cells.
    public static final short[] boardEdges = {0, 0, 164, 0, 164, 0, 164, 68, 0, 68, 164, 68, 0, 0, 0, 68};
    public static final short[] zigzag = {14, 2, 150, 16, 162, 52, 150, 66, 14, 52, 2, 16, 14, 2};
    public static final int[] layerColors = {14725184, 11567136, 8411152};

    // Panel under the board (120 wide, 35 high): one color, then rectangles round the letter box
    // at 49, 11 (22x11), which is drawn before the panel.
    public static final byte[] palette = {43, 79, -113, 0, 0, 120, 11, 0, 11, 49, 11, 71, 11, 49, 11, 0, 22, 120, 13, -1};

    // Score box shutter, one triple a frame: step x, step y (negative climbs from the bottom)
    // and the rows it covers; it opens downwards.
    public static final byte[] frames = {0, -7, 56, 0, -7, 49, 0, -7, 42, 0, -7, 35, 0, -7, 28, 0, -7, 21, 0, -7, 14, 0, -7, 7, 0, -7, 0};
}
