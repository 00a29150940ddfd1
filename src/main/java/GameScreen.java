import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine and rendering for every menu screen of the app.
 *
 * Screens are described by the byte arrays in {@link #data}; each array is
 * turned into the contents of the ScrollMenu when the screen is entered:
 *   byte 0   flags (bits 0-1: body type, 0 = selectable list, 1 = text;
 *            bit 3: text alignment; bit 4: no title string; bit 5: hide the
 *            banner on screens up to 160 pixels high; bit 6: small centered box)
 *   byte 1   title string index (only if bit 4 is clear)
 *   list     item count followed by [string, command] pairs
 *   text     body string index
 *   then     soft key count followed by [string, command] pairs
 *   last     command run by the back key
 */
public final class GameScreen implements ProgressListener, Runnable {

    /** Screen layouts, indexed by screen id. */
    public static final byte[][] data = {
        {50, 0, 23},
        {16, 5, 111, 27, 9, 8, 11, 3, 12, 2, 13, 23, 0, 23},
        {2, 0, 1, 3, 1, 1},
        {0, 11, 5, 14, 4, 15, 4, 16, 4, 17, 4, 18, 1, 0, 1},
        {9, 14, 94, 1, 2, 3, 3},
        {112, 3, 19, 10, 21, 4, 20, 1, 0, 10},
        {113, 62, 2, 4, 10, 5, 10, 10},
        {113, 57, 2, 4, 10, 5, 10, 10},
        {18, 1, 3, 8, 8},
        {54, 1, 3, 10, 1},
        {50, 0, 5},
        {54, 1, 3, 14, 14},
        {53, 92, 1, 3, 9, 9},
        {53, 93, 1, 3, 14, 14},
        {34, 32, 1, 3, 15, 15},
        {34, 35, 2, 22, 8, 23, 1, 1},
        {1, 9, 98, 2, 7, 8, 8, 17, 1},
        {9, 99, 100, 2, 4, 18, 5, 1, 1},
        {1, 103, 105, 0, 1},
        {1, 103, 104, 0, 1},
        {1, 103, 106, 1, 3, 8, 8},
        {1, 107, 108, 1, 3, 1, 1},
        {2, 103, 0, 1},
        {0, 13, 2, 111, 27, 13, 25, 0, 1},
        {112, 2, 19, 17, 20, 1, 0, 1},
    };

    /** Main menu layout as it was before the jump menu items were inserted. */
    public static byte[] baseMainMenu;

    static GameCanvas canvas;

    /** Id of the screen currently shown. */
    public int state;
    /** Result of the last step of the current screen (selection, download outcome, ...). */
    public int screenResult;
    /** True while a game is running on the game board. */
    public boolean gameRunning;
    /** Rating level before the last save. */
    public byte previousLevel;

    MediaLoader   res;
    ContentLoader contentLoader;
    static WordGame game;
    GameView      view;
    /** The ScrollMenu used to render the active screen. */
    ScrollMenu    menu;

    /** Title text block. */
    TextBlock    textBlock;
    /** Description of the focused list item. */
    TextBlock    descriptionBlock;
    /** Body text block. */
    TextBlock    contentBlock;
    /** Download progress bar. */
    ProgressBar  progressBar;
    RatingBar    firstRatingBar;
    RatingBar    secondRatingBar;
    RatingBar    thirdRatingBar;
    /** Soft key labels. */
    TextBlock[]  softKeyBlocks;
    /** List items and labels. */
    TextBlock[]  itemBlocks;
    /** Values shown next to the labels. */
    TextBlock[]  valueBlocks;
    /** Checkbox items of the settings screen. */
    TextBlock[]  checkboxBlocks;

    /** Bottom row of the banner image. */
    short bannerBottom;
    /** Width of the banner image. */
    short bannerWidth;
    /** True when the banner is drawn above the menu. */
    boolean showBanner;
    /** Item shown on screen 8, or null. */
    Slot lastItem;
    /** Texts of the jump menu items. */
    byte[][] itemTexts;
    /** Position of the '@' placeholder in string 27. */
    byte roundDigitOffset;

    /** Digit buffers for {@link #formatNumber}. */
    byte[] digitBuffer = new byte[12];
    /**
     * A second buffer lets screen 11 show two numbers at once.
     */
    byte[] digitBuffer2 = new byte[12];

    /** True while the application is paused. */
    boolean menuPaused;
    static boolean gameExiting;
    static byte spinSoundDelay = -1;

    public static final GameScreen create() {
        return new GameScreen();
    }

    /** Initializes the screen and begins resource loading. */
    public final void init(GameCanvas gameCanvas) throws Throwable {
        canvas = gameCanvas;
        contentLoader = new ContentLoader(canvas.midlet.readProperty("WOF-URL"), 5, canvas.midlet);
        contentLoader.progress.addListener(this);
        res = new MediaLoader();
        res.openResources();
        res.loadPlayers();
    }

    /** Plays a sound if it is enabled in the settings (music or sound effects). */
    public static final void updateSound(int index, boolean music) {
        // A settings byte of 0 means enabled: index 0 for sound effects, 1 for music. The settings
        // screen shows such an entry as checked.
        if (ContentLoader.recordBytes[music ? 1 : 0] == 0) {
            MediaLoader.play(index);
        }
    }

    /** Finishes loading and creates the screen parts at loading step 2. */
    public final void initScreen(int i) throws Throwable {
        // Only loading step 2 builds the screen; images and strings are loaded before image 9 and
        // string 27 are read below.
        if (i != 2) {
            return;
        }
        canvas.splashImage = null;
        updateSound(0, true);
        res.loadImages();
        res.loadStrings();
        res.closeResources();
        res = null;

        bannerBottom = (short) (MediaLoader.images[9].getHeight() - 1);
        bannerWidth = (short) MediaLoader.images[9].getWidth();
        game = new WordGame(this);

        roundDigitOffset = indexOfChar(27, '@');
        menu = new ScrollMenu(null, LayoutConstants.plainStyle, LayoutConstants.listStyle,
                LayoutConstants.trackStyle, LayoutConstants.thumbStyle, LayoutConstants.softKeyRowStyle,
                4877741, 2200237, 2200237, 2171986, 9718016);
        textBlock = new TextBlock(null, 0, 0, 33, BorderStyle.withInsets(0, 0, 2, 1));
        contentBlock = new TextBlock(null, 0, 0, 96, LayoutConstants.textStyle);
        contentBlock.selectedStyle = LayoutConstants.labelStyle;
        contentBlock.visible = false;
        contentBlock.lineBreaks = new short[757];
        contentBlock.lineBreaks[0] = -1;
        descriptionBlock = new TextBlock(null, 0, 0, 97, Widget.defaultStyle);
        descriptionBlock.lineBreaks = new short[5];
        descriptionBlock.lineBreaks[0] = -1;
        progressBar = new ProgressBar(contentLoader.progress, LayoutConstants.barFrameStyle, LayoutConstants.barFillStyle, 9718016, 2162861);
        progressBar.height = 14;
        firstRatingBar = new RatingBar();
        secondRatingBar = new RatingBar();
        thirdRatingBar = new RatingBar();

        softKeyBlocks = new TextBlock[2];
        int j = 2;
        while (--j >= 0) {
            TextBlock bl = new TextBlock(null, 0, 0, 32, LayoutConstants.labelStyle);
            bl.color = 2162861;
            bl.visible = true;
            softKeyBlocks[j] = bl;
        }

        itemBlocks = new TextBlock[12];
        j = 12;
        while (--j >= 0) {
            TextBlock bl = new TextBlock(null, 0, 0, 96, LayoutConstants.textStyle);
            bl.selectedStyle = LayoutConstants.labelStyle;
            bl.lineBreaks = new short[9];
            bl.lineBreaks[0] = -1;
            itemBlocks[j] = bl;
        }

        valueBlocks = new TextBlock[2];
        j = 2;
        while (--j >= 0) {
            TextBlock bl = new TextBlock(null, 0, 0, 97, LayoutConstants.textStyle);
            bl.selectedStyle = LayoutConstants.labelStyle;
            bl.color = 2200237;
            bl.lineBreaks = new short[5];
            bl.lineBreaks[0] = -1;
            valueBlocks[j] = bl;
        }

        checkboxBlocks = new TextBlock[3];
        j = 3;
        while (--j >= 0) {
            TextBlock bl = new TextBlock(null, 0, 0, 328, LayoutConstants.checkboxStyle);
            bl.selectedStyle = LayoutConstants.labelStyle;
            bl.visible = true;
            bl.color = 2200237;
            bl.lineBreaks = new short[5];
            bl.lineBreaks[0] = -1;
            checkboxBlocks[j] = bl;
        }

        // Count the consecutive enabled jump menu hooks
        int hooks;
        String v;
        // Reads JumpMenuHook, JumpMenuHook2 and JumpMenuHook3 in that order and stops at the first
        // one that is missing or not exactly "Enable", so a gap disables every later hook.
        for (hooks = 0; hooks < 3
                && (v = canvas.midlet.readProperty("JumpMenuHook"
                        + (hooks == 0 ? "" : "" + (char) (49 + hooks)))) != null
                && v.equals("Enable"); hooks++) {
        }

        if (hooks > 0) {
            // The unmodified layout is kept so a later call inserts hooks into it instead of into
            // an already extended menu.
            if (baseMainMenu == null) {
                baseMainMenu = data[1];
            }
            // Insert one list item per hook into the main menu, before its last item
            byte[] md = new byte[baseMainMenu.length + 2 * hooks];
            // The main menu has no title byte, so bytes 2-9 hold its first four items and byte 10
            // starts the last one. New items go at 10, and the last item, soft key count and back
            // command shift right by 2 per hook. Example: two hooks turn 14 bytes into 18, with
            // -1,17,-2,17 at 10-13 and the old bytes 10-13 at 14-17.
            int pos = 10;
            System.arraycopy(baseMainMenu, 0, md, 0, 10);
            // Byte 1 is the item count because the main menu has no title byte.
            md[1] += hooks;
            System.arraycopy(baseMainMenu, 10, md, 10 + 2 * hooks, baseMainMenu.length - 10);
            itemTexts = new byte[hooks][];
            for (int k = 0; k < hooks; k++) {
                // Negative string ids mark jump menu items; renderMenu maps -1-k back to
                // itemTexts[k]. Each item opens the download, command 17.
                md[pos++] = (byte) (-1 - k);
                md[pos++] = 17;
                itemTexts[k] = canvas.midlet.readProperty("JumpMenuItemText"
                        + (k == 0 ? "" : "" + (char) (49 + k))).getBytes();
            }
            data[1] = md;
        }
        view = new GameView(game, canvas);
    }

    /** Fills the ScrollMenu with the contents of the given screen. */
    public final void renderMenu(int screen) {
        byte[] md = data[screen];
        int f = md[0] & 0xff;
        int idx = 1;
        // Read before reset() so screen 4 can show the entry that was focused on screen 3.
        byte previousFocus = menu.focusIndex;

        menu.reset();
        contentBlock.color = 2200237;
        // No banner on the small box, on displays lower than 110 pixels, or on displays up to 160
        // pixels high whose layout sets bit 5.
        showBanner = (f & 0x40) == 0 && canvas.height >= 110
                && (canvas.height > 160 || (f & 0x20) == 0);
        menu.body.color = 2200237;

        if ((f & 0x40) == 0) {
            // The menu starts on the banner's last row, one pixel above its bottom edge.
            menu.top = showBanner ? bannerBottom : (short) 0;
            menu.height = (short) (canvas.height - menu.top);
            menu.left = 0;
            menu.width = canvas.width;
        } else {
            // Example: on a 176x208 display the 114x47 box sits at left 31, top 80.
            menu.left = (short) ((canvas.width - 114) / 2);
            menu.top = (short) ((canvas.height - 47) / 2);
            menu.width = 114;
            menu.height = 47;
        }

        if ((f & 0x10) == 0) {
            textBlock.setText(MediaLoader.strings[md[idx++] & 0xff]);
            menu.setHeader(textBlock);
            menu.setStyle(LayoutConstants.headerStyle);
        } else {
            menu.setStyle(LayoutConstants.plainStyle);
            // Bits 4 and 2 together: no title string, but a header naming the current round
            // instead.
            if ((f & 0x14) == 20) {
                byte phase;
                if ((phase = game.settings.round) == 3) {
                    textBlock.setText(MediaLoader.strings[75]);
                } else {
                    // Replaces the '@' of string 27 with the round digit, '1' for phase 0.
                    showPatchedString(textBlock, 27, phase + 49, roundDigitOffset);
                }
                menu.setHeader(textBlock);
            }
        }

        switch (f & 3) {
            case 0: {    // selectable list of [string, command] pairs
                menu.scrollStep = 0;
                int n = md[idx++] & 0xff;
                // At most 12 items fit itemBlocks.
                for (int i = 0; i < n; i++) {
                    // negative string ids refer to the jump menu items
                    if (md[idx] < 0) {
                        itemBlocks[i].setText(itemTexts[-1 - md[idx]]);
                    } else {
                        itemBlocks[i].setText(MediaLoader.strings[md[idx] & 0xff]);
                    }
                    itemBlocks[i].color = 2200237;
                    itemBlocks[i].visible = true;
                    menu.addItem(itemBlocks[i]);
                    idx += 2;
                }
                break;
            }
            // Falls through so text screens also reset scrollStep.
            case 1:      // text body
                contentBlock.setText(MediaLoader.strings[md[idx++] & 0xff]);
                contentBlock.color = 2200237;
                // Clears bits 3-5 of flags and sets bit 5 when layout bit 3 is clear, bit 3
                // otherwise.
                contentBlock.flags = (short) (contentBlock.flags & ~TextBlock.ALIGN_MASK | ((f & 8) == 0 ? TextBlock.ALIGN_HCENTER : 8));
                menu.addItem(contentBlock);
            default:
                menu.scrollStep = 0;
                break;
        }

        byte n = md[idx++];
        for (int i = 0; i < n; i++) {
            // The string id is used unmasked, so soft key strings need ids below 128; at most two
            // soft keys fit softKeyBlocks.
            softKeyBlocks[i].setText(MediaLoader.strings[md[idx]]);
            softKeyBlocks[i].color = 2162861;
            menu.addTrailingItem(softKeyBlocks[i]);
            idx += 2;
        }

        switch (screen) {
            case 2: {    // settings checkboxes
                menu.scrollStep = 2;
                for (int i = 0; i < 3; i++) {
                    checkboxBlocks[i].setText(MediaLoader.strings[24 + i]);
                    // A setting of 0 is shown as a checked box (bit 0x200).
                    if (ContentLoader.recordBytes[i] == 0) {
                        checkboxBlocks[i].flags |= TextBlock.STASH_RIGHT;
                    } else {
                        checkboxBlocks[i].flags &= ~TextBlock.STASH_RIGHT;
                    }
                    menu.addItem(checkboxBlocks[i]);
                }
                break;
            }

            case 4: {
                if (state == 3) {
                    // Screen 3 lists strings 14-18, the first four leading to screen 4, so focus k
                    // picks title 14+k and body 94+k. Entered from elsewhere, the layout's own
                    // strings 14 and 94 stay.
                    textBlock.setText(MediaLoader.strings[14 + previousFocus]);
                    contentBlock.setText(MediaLoader.strings[94 + previousFocus]);
                    return;
                }
                break;
            }

            case 8: {
                if (lastItem != null) {
                    textBlock.setTextRange(lastItem.nameBytes, 0, lastItem.nameLength);
                    menu.setHeader(textBlock);
                    contentBlock.setTextRange(lastItem.textBytes, 0, lastItem.textLength);
                    contentBlock.color = lastItem.maxValue;
                    menu.body.color = lastItem.maxValue;
                } else {
                    LayoutState current = contentLoader.findCurrentItem();
                    contentBlock.setTextRange(current.section.data, 0, current.section.dataLength);
                }
                menu.addItem(contentBlock);
                return;
            }

            case 9: {
                itemBlocks[0].visible = false;
                itemBlocks[0].color = 2200237;
                itemBlocks[0].setText(MediaLoader.strings[28]);
                menu.addItem(itemBlocks[0]);
                valueBlocks[0].setTextRange(game.settings.raw, 0, game.settings.length);
                menu.addItem(valueBlocks[0]);
                return;
            }

            case 11: {
                itemBlocks[0].visible = false;
                itemBlocks[0].color = 2200237;
                // A triggered bonus guarantees at least 500 for the round; without it the round
                // scores 0. Either way the round score is added to bonus on every render of
                // this screen, so it is entered once per round.
                if (game.solved && game.score < 500) {
                    game.score = 500;
                    game.bonus += game.score;
                    itemBlocks[0].setText(MediaLoader.strings[31]);
                    menu.addItem(itemBlocks[0]);
                    firstRatingBar.setLengthAndClear(6);
                    menu.addItem(firstRatingBar);
                } else {
                    if (!game.solved) {
                        game.score = 0;
                    }
                    game.bonus += game.score;
                    itemBlocks[0].setText(MediaLoader.strings[29]);
                    menu.addItem(itemBlocks[0]);
                    formatNumber(valueBlocks[0], digitBuffer, game.score);
                    menu.addItem(valueBlocks[0]);
                }

                if (game.settings.round != 3) {
                    itemBlocks[1].visible = false;
                    itemBlocks[1].color = 2200237;
                    itemBlocks[1].setText(MediaLoader.strings[30]);
                    menu.addItem(itemBlocks[1]);
                    formatNumber(valueBlocks[1], digitBuffer2, game.bonus);
                    menu.addItem(valueBlocks[1]);
                    return;
                }
                break;
            }

            case 14: {
                valueBlocks[0].setText(MediaLoader.strings[81 + ContentLoader.recordBytes[3]]);
                menu.addItem(valueBlocks[0]);
                itemBlocks[0].visible = false;
                itemBlocks[0].color = 2200237;
                itemBlocks[0].setText(MediaLoader.strings[33]);
                menu.addItem(itemBlocks[0]);
                formatNumber(valueBlocks[1], digitBuffer2, game.bonus);
                menu.addItem(valueBlocks[1]);
                firstRatingBar.setLengthAndClear(5);
                menu.addItem(firstRatingBar);
                itemBlocks[1].visible = false;
                itemBlocks[1].color = 2200237;
                itemBlocks[1].setText(MediaLoader.strings[34]);
                menu.addItem(itemBlocks[1]);
                secondRatingBar.setLevel(ContentLoader.recordBytes[3]);
                menu.addItem(secondRatingBar);
                return;
            }

            case 15: {
                // First bar is the level just saved, second the level before it, third the best
                // level.
                firstRatingBar.setLevel(ContentLoader.recordBytes[3]);
                secondRatingBar.setLevel(previousLevel);
                thirdRatingBar.setLevel(ContentLoader.recordBytes[4]);
                itemBlocks[0].setText(MediaLoader.strings[36]);
                itemBlocks[0].visible = false;
                itemBlocks[0].color = 2200237;
                menu.addItem(itemBlocks[0]);
                menu.addItem(firstRatingBar);
                itemBlocks[1].setText(MediaLoader.strings[37]);
                itemBlocks[1].visible = false;
                itemBlocks[1].color = 2200237;
                menu.addItem(itemBlocks[1]);
                menu.addItem(secondRatingBar);
                itemBlocks[2].visible = false;
                itemBlocks[2].color = 2200237;
                itemBlocks[2].setText(MediaLoader.strings[38]);
                menu.addItem(itemBlocks[2]);
                menu.addItem(thirdRatingBar);
                return;
            }

            case 19:
                if (screenResult == -2) {
                    textBlock.setText(MediaLoader.strings[101]);
                    contentBlock.setText(MediaLoader.strings[102]);
                }
                // fall through
            case 18:
                menu.addItem(progressBar);
                return;

            case 21: {    // download error
                int id;
                switch (contentLoader.licence.state) {
                    case StatusFetcher.STATE_EXPIRED:
                        id = 109;
                        break;
                    case StatusFetcher.STATE_SUCCEEDED:
                        id = 108;
                        break;
                    default:
                        id = 110;
                        break;
                }
                contentBlock.setText(MediaLoader.strings[id]);
                break;
            }

            case 22: {    // list of downloadable items
                for (int i = 0; i < contentLoader.sectionCount; i++) {
                    itemBlocks[i].color = contentLoader.itemNumbers[i];
                    itemBlocks[i].setTextRange(contentLoader.nameBytes[i], 0, contentLoader.nameLengths[i]);
                    itemBlocks[i].visible = true;
                    menu.addItem(itemBlocks[i]);
                    menu.focusIndex = 0;
                }
                // Room for two lines of font 1: two line heights plus the one gap between them.
                menu.promptHeight = (short) (2 * (LayoutConstants.textHeights[1] + LayoutConstants.lineGaps[1]) - LayoutConstants.lineGaps[1]);
                menu.prompt = descriptionBlock;
                updateInfoText();
                return;
            }

            default:
                break;
        }
    }

    /**
     * Writes num as '$' followed by its decimal digits into digits, shows it in tb
     * if given, and returns the text length.
     */
    public static final int formatNumber(TextBlock tb, byte[] digits, int num) {
        digits[0] = '$';
        int pos = 0;

        // Counts decimal digits; 0 still gets one digit. Example: 1250 gives pos 4 and length 5
        // for "$1250". Twelve bytes hold '$' plus the ten digits of any positive int.
        for (int n = num; n > 0; pos++) {
            n = n / 10;
        }
        if (pos == 0)
            pos = 1;

        int length = pos + 1;
        if (tb != null)
            tb.setTextRange(digits, 0, length);

        while (pos > 0) {
            // Digits are written from the last position back to 1, so byte 0 keeps '$'.
            digits[pos--] = ((byte) (48 + num % 10));
            num = num / 10;
        }
        return length;
    }

    /** Shows string strIdx in tb after replacing its character at digitPos (if not negative) with newChar. */
    public final void showPatchedString(TextBlock tb, int strIdx, int newChar, int digitPos) {
        // The string is patched in place, so the change stays in string strIdx for every later
        // use; the position found at init still holds after earlier patches.
        byte[] str = MediaLoader.strings[strIdx];
        if (digitPos >= 0)
            str[digitPos] = ((byte) newChar);
        tb.setTextRange(str, 0, str.length);
    }

    /** Returns the position of wanted in string strIdx, or -1. */
    public static final byte indexOfChar(int strIdx, char wanted) {
        byte[] str = MediaLoader.strings[strIdx];
        // The result is a byte, so only positions up to 127 are returned correctly.
        for (int i = 0, iN = str.length; i < iN; i++) {
            if (str[i] == wanted)
                return (byte) i;
        }
        return -1;
    }

    /** Refreshes the description text for the focused item. */
    public final void updateInfoText() {
        byte fi = menu.focusIndex;
        // A negative focus means nothing is focused, so the description is cleared.
        if (fi >= 0) {
            descriptionBlock.setTextRange(contentLoader.textBytes[fi], 0, contentLoader.textLengths[fi]);
        } else {
            descriptionBlock.setTextRange(null, 0, 0);
        }
        menu.positionPrompt();
    }

    /** Runs the command cmd and shows the screen with the same id. */
    public final void handleCommand(int cmd) {
        switch (cmd) {
            case 1:
                MediaLoader.queuedIndex = -1;
                gameRunning = false;
                // Leaving a download screen goes ahead only when pauseLoading() returns true;
                // otherwise the current screen stays and nothing is redrawn.
                if (state != 19 && state != 18 || contentLoader.pauseLoading()) {
                    if (state == 2 && screenResult == 1) {
                        try {
                            int i = 3;
                            while (--i >= 0) {
                                // A checked box is stored as 0, the enabled value read by
                                // updateSound. A failed save leaves the new values in memory only.
                                ContentLoader.recordBytes[i] = (byte) ((checkboxBlocks[i].flags & TextBlock.STASH_RIGHT) == 0 ? 1 : 0);
                            }
                            contentLoader.saveRecord();
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                return;

            case 2:
                screenResult = 0;
                break;

            case 3:
                // While a game runs, screen 3 is replaced by the pause screen 5; gameExiting
                // records that the game was left in game phase 3 or 4.
                if (gameRunning) {
                    game.lastState = -1;
                    if (game.state == 3 || game.state == 4) {
                        gameExiting = true;
                    }
                    handleCommand(5);
                    return;
                }
                break;

            case 8:
                gameRunning = false;
                if (state == 16) {
                    contentLoader.refill();
                    if (contentLoader.findCurrentItem() == null) {
                        handleCommand(1);
                        return;
                    } else {
                        try {
                            contentLoader.saveOutput();
                        } catch (Exception e) {
                        }
                    }
                }
                // screenResult tells what screen 8 shows: 0 an item from takeSlot(1), 1 one
                // from takeSlot(0), 2 the detail text of the current entry. Section downloads and
                // screen 8 in mode 0 keep taking takeSlot(1) items until none are left, then go to
                // the list on screen 22.
                if (state == 19 && contentLoader.usesSections || state == 8 && screenResult == 0) {
                    lastItem = contentLoader.takeSlot(1);
                    if (lastItem == null) {
                        handleCommand(22);
                        return;
                    }
                    screenResult = 0;
                    break;
                }
                lastItem = contentLoader.takeSlot(0);
                if (state == 8 && screenResult == 1 && lastItem == null) {
                    try {
                        contentLoader.saveOutput();
                    } catch (Exception e) {
                    }
                }
                // With no more items the current entry's game starts, unless it is a type 0 entry
                // whose detail text has not been shown yet; that text is shown first in mode 2.
                if (lastItem == null) {
                    LayoutState current = contentLoader.findCurrentItem();
                    if (state == 8 && screenResult == 2
                            || current != null && (current.gmid != 0 || current.section.dataLength <= 0)) {
                        game.start(current.cells[0]);
                        handleCommand(9);
                        return;
                    }
                    if (current == null) {
                        handleCommand(16);
                        return;
                    }
                    screenResult = 2;
                    break;
                }
                screenResult = 1;
                break;

            case 10:    // start a game
                game.lastState = -1;
                game.option(menu.focusIndex == 0);
                MediaLoader.playQueued();
                gameRunning = true;
                break;

            case 14:
                // In the final phase screen 11 is not shown, so the bonus round score is added
                // here.
                if (game.settings.round == 3) {
                    if (game.solved) {
                        game.bonus += game.score;
                    }
                } else if (state == 11) {
                    // Starts the next round; entering phase 3 goes to screen 13 if nothing was
                    // won, to screen 12 if setting 2 is enabled, and otherwise to screen 9.
                    int phase = game.settings.round + 1;
                    game.start(game.settings.owner.cells[phase]);
                    if (phase == 3) {
                        if (game.bonus == 0) {
                            handleCommand(13);
                            return;
                        }
                        if (ContentLoader.recordBytes[2] == 0) {
                            handleCommand(12);
                            return;
                        }
                    }
                    handleCommand(9);
                    return;
                }
                try {
                    // The level before this save is kept for screen 15, so it is read before
                    // recordBytes[3] is overwritten; recordBytes[4] only ever rises and keeps the
                    // best level.
                    previousLevel = ContentLoader.recordBytes[3];
                    ContentLoader.recordBytes[3] = RatingBar.levelFor(game.bonus);
                    if (ContentLoader.recordBytes[4] < ContentLoader.recordBytes[3]) {
                        ContentLoader.recordBytes[4] = ContentLoader.recordBytes[3];
                    }
                    contentLoader.advanceItem();
                    contentLoader.saveOutput();
                    contentLoader.saveRecord();
                } catch (Exception e) {
                }
                break;

            case 17:
                switch (state) {
                    case 1:
                        screenResult = -2;
                        break;
                    case 16:
                        screenResult = -1;
                        break;
                    case 22:
                        // Remembers what screen 18 will load: -2 from screen 1, -1 from screen 16,
                        // the item id of the focused entry from screen 22.
                        screenResult = contentLoader.itemIds[menu.focusIndex];
                        break;
                    default:
                        break;
                }
                break;

            case 18:
                if (screenResult == -1) {
                    contentLoader.loadAnyPending();
                    break;
                }
                if (screenResult == -2) {
                    contentLoader.markCancelled();
                    break;
                }
                contentLoader.loadPpid(screenResult);
                break;

            case 20:
                try {
                    contentLoader.saveOutput();
                } catch (Exception e) {
                }
                break;

            case 25:
                canvas.quit(true);
                return;

            case 27:
                try {
                    // Request failures are ignored so the app still quits.
                    wof2005.instance.platformRequest(wof2005.instance.getAppProperty("Buy-Full-Version-URL"));
                } catch (Exception e) {
                }
                canvas.quit(true);
                return;

            case 28:
                try {
                    wof2005.instance.platformRequest(wof2005.instance.getAppProperty("Get-More-Games-URL"));
                } catch (Exception e) {
                }
                canvas.quit(true);
                return;

            default:
                break;
        }
        // The screen is filled before state changes, so renderMenu still sees the previous screen
        // in state; screen 4 relies on this to know it was opened from screen 3.
        renderMenu(cmd);
        state = cmd;
        // A download that ended before screen 18 was up reported to an earlier screen; its
        // outcome is taken up now.
        if (cmd == 18) onProgress(contentLoader.progress);
        canvas.repaint();
    }

    public final void returnToMenu() throws Throwable {
        handleCommand(1);
    }

    /** Pauses the application and stops the sound. */
    public final void pause() {
        menuPaused = true;
        MediaLoader.stopPlayer();
    }

    /** Resumes the application; a running game is left for the pause menu. */
    public final void resume() {
        // Resuming during a game shows the pause screen instead of continuing play.
        if (state == 10) {
            if (game.state == 3 || game.state == 4) {
                gameExiting = true;
            }
            handleCommand(5);
            game.lastState = -1;
        }
        menuPaused = false;
    }

    public final void destroy() {
        contentLoader.stop();
    }

    /** Receives download progress notifications while a download screen is shown. */
    public final void onProgress(ProgressTracker p) {
        if (state == 19 || state == 18) {
            try {
                int pct = p.getPercent();
                // The first reported percent moves from screen 18 to screen 19; at 100 section
                // downloads go to screen 8, others to screen 20. Any exception shows the error
                // screen 21.
                if (state == 18 && pct >= 1) {
                    handleCommand(19);
                }
                if (pct == 100) {
                    if (contentLoader.usesSections) {
                        handleCommand(8);
                    } else {
                        handleCommand(20);
                    }
                }
            } catch (Throwable e) {
                handleCommand(21);
            }
            canvas.repaint();
            // Forces the new screen to be painted before returning.
            canvas.serviceRepaints();
        }
    }

    /** Called by the game when a round or the game ends. */
    public final void onGameEnd(int result) {
        switch (result) {
            case 0:
                MediaLoader.stopPlayer();
                handleCommand(5);
                return;
            case 1:
                if (game.settings.round == 3) {
                    handleCommand(14);
                    return;
                }
                handleCommand(11);
                return;
            case 2:
                handleCommand(7);
                return;
            case 3:
                handleCommand(6);
                break;
            default:
                break;
        }
    }

    /** Plays the sound belonging to a game event. */
    public final void onSoundEvent(int event) {
        int sound = -1;
        switch (event) {
            case 0:
                sound = 1;
                break;
            case 1:
                spinSoundDelay = 0;
                break;
            case 2:
                sound = 3;
                break;
            case 4:
                sound = 7;
                break;
            case 5:
            case 9:
                sound = 4;
                break;
            case 6:
            case 7:
                // The win sound plays only for a won round or game outside the final phase.
                if (!game.lastVowel && !game.lastConsonant || game.settings.round == 3) {
                    break;
                }
                sound = 5;
                break;
            case 10:
            case 11:
                sound = 2;
                break;
            default:
                break;
        }
        if (sound >= 0) {
            updateSound(sound, false);
        }
    }

    /** Runs the command of the back key (-1) or of the focused item or soft key (8). */
    public final void dispatchAction(int keyCode, int action) {
        if (action == -1) {
            byte[] md;
            byte f = (md = data[state])[0];
            int idx = 1;
            if ((f & 0x10) == 0) {
                idx++;
            }
            if ((f & 3) == 1) {
                idx++;
            } else if ((f & 3) == 0) {
                idx += 2 * md[idx] + 1;
            }
            // Skips the flags, the optional title and the body, then jumps over the soft key pairs
            // to the back command. Example for screen 3: flags and title leave idx at 2, five
            // items move it to 13, md[13] is 0 soft keys, so the back command is md[14] = 1.
            handleCommand(md[idx + (2 * md[idx] + 1)]);
            return;
        }
        if (action == Canvas.FIRE) {
            byte[] md;
            byte f = (md = data[state])[0];
            int idx = 1;
            byte focus;
            // Soft keys are added after the body items, so a focus past the body items indexes the
            // soft key pairs; trailing is negative while a body item is focused.
            int trailing = (focus = menu.focusIndex) - menu.focusableCount;
            if ((f & 0x10) == 0) {
                idx++;
            }
            if ((f & 3) == 1) {
                idx++;
            } else if ((f & 3) == 0) {
                byte count = md[idx++];
                if (focus >= 0 && focus < count) {
                    handleCommand(md[idx + 2 * focus + 1]);
                    return;
                }
                idx += 2 * count;
            }
            byte count = md[idx++];
            if (trailing >= 0 && trailing < count) {
                handleCommand(md[idx + 2 * trailing + 1]);
            }
        }
    }

    /** Handles a key press. */
    public final void keyPressed(int keyCode, int action) {
        // Actions -10 and -9 are mapped to back (-1) and fire (8).
        if (action == -10) {
            action = -1;
        } else if (action == -9) {
            action = Canvas.FIRE;
        }
        // On the game screen keys go to the game; on screens 25, 27 and 28 they are ignored.
        if (state == 10) {
            game.afterInput(keyCode, action);
            canvas.repaint();
            return;
        }
        if (state == 25) {
            return;
        }
        if (state != 27 && state != 28) {
            // Navigation consumed by the menu ends here; on screen 22 the description follows the
            // new focus.
            if (menu.handleKey(action)) {
                if (state == 22) {
                    updateInfoText();
                }
                canvas.repaint();
                return;
            }
            if (action == Canvas.FIRE && menu.focusIndex >= 0 && menu.focusIndex < menu.focusableCount) {
                switch (state) {
                    case 2:
                        ((TextBlock) menu.getFocusedItem()).flags ^= TextBlock.STASH_RIGHT;
                        screenResult = 1;
                        canvas.repaint();
                        return;
                    case 22:
                        handleCommand(17);
                        return;
                    default:
                        break;
                }
            }
            dispatchAction(keyCode, action);
            return;
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 10:
                if (!menuPaused) {
                    // Each paint of the game screen queues one run(), which ticks and repaints, so
                    // the game loop lasts as long as the game screen is shown and the app is not
                    // paused.
                    canvas.display.callSerially(this);
                }
                // fall through
            case 5:
            case 6:
            case 7:
                view.paint(g);
                if (state == 10) return;
                break;
            case 25:
            case 27:
            case 28:
                return;
            default:
                break;
        }
        menu.paintContent(g);
        if (showBanner) {
            // banner centered at the top, sides filled with the banner color
            int ban = (canvas.width - bannerWidth) / 2;
            g.drawImage(MediaLoader.images[9], ban, 0, Graphics.TOP | Graphics.LEFT);
            if (bannerWidth < canvas.width) {
                g.setColor(7012434);
                // The fill covers the full banner height, bannerBottom + 1 rows.
                g.fillRect(0, 0, ban, bannerBottom + 1);
                g.fillRect(ban + bannerWidth, 0, canvas.width - ban - bannerWidth, bannerBottom + 1);
            }
        }
    }

    /** Game loop tick, scheduled from {@link #paint} while the game screen is shown. */
    public final void run() {
        try {
            // The 25 ms sleep limits the loop to at most 40 ticks per second.
            Thread.sleep(25L);
        } catch (Exception e) {
        }
        // The screen may have changed during the sleep, so the tick only runs on the game screen.
        if (state == 10) {
            game.tick();
            canvas.repaint();
        }
    }
}
