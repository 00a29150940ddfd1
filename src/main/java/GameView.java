/*
 * Draws each frame of a letter-board game that is played with an 18-segment dial. GameView holds
 * the text blocks, the placeholder offsets and the layout positions, which the constructor works
 * out from the display size. paint is the per-frame entry point. In phases 3 and 4, or while
 * GameScreen.gameExiting is set, it draws a progress bar and the full dial. Otherwise it draws the
 * board, the status bar, a quarter of the dial, the center panel with its message, the option tabs
 * and an animated score box. Message templates in MediaLoader.strings are rewritten in place.
 * digitBuffer is scratch space that several text blocks share. paint compares the phase with
 * game.lastState to decide how much to redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    public GameCanvas display;
    public WordGame game;
    /**
     * Shared scratch buffer used by the timer, the score, the bonus, the score box and, at first,
     * the message block. Each user refills it just before rendering, so its contents are only
     * valid until the next number is formatted.
     */
    public byte[] digitBuffer = new byte[10];
    public TextBlock firstTab;
    public TextBlock secondTab;
    public TextBlock thirdTab;
    public TextBlock messageText;
    public TextBlock timerText;
    public TextBlock scoreText;
    public TextBlock bonusText;
    /**
     * Positions of the '@' and '*' placeholders inside particular string templates, recorded once
     * in the constructor. updateMessage and paint use them to overwrite single bytes of those
     * templates.
     */
    public byte levelDigitOffset;
    public byte countDigitOffset;
    public byte colorOffset;
    public byte tileOffset;
    public byte countDigitOffset2;
    public byte nameOffset;
    public byte stateOffset;
    public byte valueOffset;
    /**
     * Half the display width. The board, the panel, the message and the score box are all placed
     * relative to it.
     */
    public short centerX;
    /**
     * Top edge of the center panel, held at 69 or more so the board area above it keeps its full
     * 69-pixel height.
     */
    public short panelY;
    public byte headerY;
    /**
     * Counts consecutive phase-4 frames in which the dial's current index equals game.wheelIndex.
     * At the fifth such frame the current sound is stopped, and any other frame resets the count
     * to 0.
     */
    public byte idleFrames;

    public GameView(WordGame game, GameCanvas display) {
        this.game = game;
        this.display = display;
        this.centerX = (short) (display.width >> 1);
        int statusTop;
        // The bottom 20 pixels are the status bar, and the three tabs are stacked 10 pixels apart
        // just above it. For example, at height 208 the status bar starts at 188 and the tabs sit
        // at 158, 168 and 178.
        int tabBottom = statusTop = display.height - 20;
        this.firstTab = new TextBlock(MediaLoader.strings[41], 0, MediaLoader.strings[41].length, 136, LayoutConstants.messageStyle, 2162861, 0, tabBottom - 10 - 10 - 10, 37, 10, true);
        this.secondTab = new TextBlock(MediaLoader.strings[42], 0, MediaLoader.strings[42].length, 136, LayoutConstants.messageStyle, 2162861, 0, tabBottom - 10 - 10, 37, 10, true);
        this.thirdTab = new TextBlock(MediaLoader.strings[43], 0, MediaLoader.strings[43].length, 136, LayoutConstants.messageStyle, 2162861, 0, tabBottom - 10, 60, 10, true);
        // Skips the 1-pixel separator line that paint draws at height - 20. The timer row starts
        // at height - 19 and the score and bonus row 9 pixels lower.
        ++statusTop;
        this.timerText = new TextBlock(MediaLoader.strings[39], 0, MediaLoader.strings[39].length, 136, LayoutConstants.timerStyle, 0, 0, statusTop, 39, 9, false);
        this.scoreText = new TextBlock(this.digitBuffer, 0, 0, 136, LayoutConstants.timerStyle, 0, 0, statusTop + 9, 39, 9, false);
        // The bonus sits at x 39, directly right of the 39-pixel-wide score block, and shares
        // digitBuffer with it.
        this.bonusText = new TextBlock(this.digitBuffer, 0, 0, 144, LayoutConstants.timerStyle, 0, 39, statusTop + 9, 39, 9, false);
        // Room for the panel image (images[22], drawn at y 10 inside the panel) plus margin.
        // Example: firstTab.top 158 and an image 40 high give panelY = 158 - 54 - 1 = 103.
        int logoSpace = MediaLoader.images[22].getHeight() + 14;
        this.panelY = (short) (this.firstTab.top - logoSpace - 1);
        if (this.panelY < 69) {
            this.panelY = 69;
        }

        // Centers the 69-pixel board vertically above the panel, because subtraction binds before
        // the shift: panelY 103 gives (103 - 69) >> 1 = 17. At the minimum panelY of 69 the board
        // starts at 0.
        this.headerY = (byte) (this.panelY - 69 >> 1);
        // Starts empty (digitBuffer with length 0). Its left edge, centerX - 57, is 3 pixels
        // inside the panel, which paint places at centerX - 60.
        this.messageText = new TextBlock(this.digitBuffer, 0, 0, 160, LayoutConstants.panelStyle, -1, this.centerX - 60 + 3, this.panelY + 2, 114, 7, false);
        // These offsets must be found here, before any message is shown. The writes below replace
        // the '@' and '*' placeholders inside the shared MediaLoader.strings arrays, so a later search
        // would no longer find them.
        this.levelDigitOffset = GameScreen.indexOfChar(39, '@');
        // Template 67 has two placeholders: '@' receives a count digit and '*' receives a letter.
        this.countDigitOffset = GameScreen.indexOfChar(67, '@');
        this.colorOffset = GameScreen.indexOfChar(65, '*');
        this.tileOffset = GameScreen.indexOfChar(66, '*');
        this.countDigitOffset2 = GameScreen.indexOfChar(67, '*');
        this.nameOffset = GameScreen.indexOfChar(77, '*');
        this.stateOffset = GameScreen.indexOfChar(78, '@');
        this.valueOffset = GameScreen.indexOfChar(52, '@');
    }

    /**
     * Fills one 20-degree wedge of the dial for position slot, using the color and value from the
     * current round's tables for segment index. All drawing is around the origin, so the caller
     * must first move the origin to the dial center, as drawDial does. A flag in the top byte of
     * the value selects an icon. Otherwise, outside round 3, one rotated frame of a value tile is
     * drawn, with two outlined rings.
     */
    public final void drawSegment(Graphics graphics, int slot, int index) {
        // Brings an index from -18 up into the range 0..17, for example -1 becomes 17.
        int wrapped = (index + 18) % 18;
        int color = WordGame.colorTable[this.game.settings.round][wrapped];
        int value = WordGame.scoreTable[this.game.settings.round][wrapped];
        graphics.setColor(color);
        // Slot s covers the angles from s*20 to s*20 + 20, so the 18 slots fill the circle.
        graphics.fillArc(-67, -67, 135, 135, slot * 20, 20);
        int icon = -1;
        // The top byte of a segment value marks a special segment
        switch (value & -16777216) {
            case 16777216:
                icon = 4;
                break;
            case 33554432:
                icon = 5;
                break;
            case 67108864:
                // After game.guessedWheel is set this flag no longer picks an icon. Then icon
                // stays -1 and the tile for the low 24 bits is drawn instead.
                if (!this.game.guessedWheel) {
                    icon = 6;
                }
                break;
            case 134217728:
                icon = 7;
                break;
            default:
                break;
        }

        if (icon >= 0) {
            graphics.drawImage(MediaLoader.images[icon], 1 + LayoutConstants.iconX[slot], 1 + LayoutConstants.iconY[slot], Graphics.TOP | Graphics.LEFT);
        } else if (this.game.settings.round != 3) {
            // Chooses which of the 18 pre-rotated frames matches the slot's angle: slot 0 gives 4,
            // slot 4 gives 0, and slot 17 gives 23 % 18 = 5. Because slot is at most 17, 40 - slot
            // stays positive.
            int frame = (40 - slot) % 18;
            // A value such as 500 gives tile 5, which is MediaLoader.images[14]. Tile 9 reuses tile 6's
            // strip, turned half a revolution (9 of 18 frames).
            int tile = (value & 16777215) / 100;
            if (tile == 9) {
                tile = 6;
                frame = (frame + 9) % 18;
            }

            // Tiles 1 to 8 map to images[10] through images[17]. Tile 9 has already been changed
            // to 6, so it also lands inside that range.
            Image image = MediaLoader.images[10 + tile - 1];
            int frameWidth = image.getWidth() / 18;
            // clipRect only narrows the current clip, so the clip is saved here and restored with
            // setClip after the frame is drawn.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Show a single rotated frame of the strip image
            graphics.clipRect(1 + LayoutConstants.tileX[slot], LayoutConstants.tileY[slot], frameWidth, 99);
            // Moves the strip left by frame * frameWidth so that only the chosen frame falls
            // inside the clip window. For example, frame 3 with 12-pixel frames shifts the strip
            // by -36.
            graphics.drawImage(image, 1 + LayoutConstants.tileX[slot] - frame * frameWidth, LayoutConstants.tileY[slot], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(16777215);
            // Each ring is a white circle with a black circle 1 pixel inside it. This happens once
            // for a larger knob and once for a smaller pin.
            graphics.drawArc(1 + LayoutConstants.knobX[slot], 1 + LayoutConstants.knobY[slot], 6, 6, 0, 360);
            graphics.drawArc(1 + LayoutConstants.pinX[slot], 1 + LayoutConstants.pinY[slot], 4, 4, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(1 + LayoutConstants.knobX[slot] + 1, 1 + LayoutConstants.knobY[slot] + 1, 4, 4, 0, 360);
            graphics.drawArc(1 + LayoutConstants.pinX[slot] + 1, 1 + LayoutConstants.pinY[slot] + 1, 2, 2, 0, 360);
        }
    }

    /**
     * Draws the dial either whole (fullDial) or as the quarter in the bottom-right corner. Wedges
     * come from drawSegment; over them go the 18 hand lines, the hub, the rim, the round-3 center
     * image and one of two pointer images, chosen by highlighted.
     */
    public final void drawDial(Graphics graphics, boolean fullDial, boolean highlighted) {
        // Offsets the indices so that slot 6 shows the current index. With current index 2,
        // baseIndex is -4: slot 6 shows 2 and slot 0 shows (-4 + 18) % 18 = 14.
        int baseIndex = this.game.currentIndex() - 6;
        int startAngle;
        int arcAngle;
        int firstSlot;
        int endSlot;
        if (fullDial) {
            int barHeight = MediaLoader.images[20].getHeight();
            // Puts the dial center a third of the way down the space above the bar, while paint
            // puts the bar two thirds of the way down. At height 208 with a bar 10 high this gives
            // 269 / 3 = 89. The minimum of 71 keeps the 71-pixel radius on screen.
            int centerY = (this.display.height - barHeight + 71) / 3;
            if (centerY < 71) {
                centerY = 71;
            }

            Widget.pushClip(graphics, 0, 0, this.display.width, this.display.height - barHeight, this.centerX, centerY);
            startAngle = 0;
            arcAngle = 360;
            firstSlot = 0;
            endSlot = 18;
            graphics.setColor(4887295);
            graphics.fillArc(-71, -71, 143, 143, 0, 360);
        } else {
            // Only the quarter visible in the bottom right corner
            Widget.pushClip(graphics, 0, 0, this.display.width, this.display.height, this.display.width + 2 - 1, this.display.height + 2 - 1);
            startAngle = 90;
            arcAngle = 90;
            firstSlot = 4;
            endSlot = 9;
        }

        for (int slot = firstSlot; slot < endSlot; ++slot) {
            this.drawSegment(graphics, slot, (baseIndex + slot + 18) % 18);
        }

        graphics.setColor(0);

        // All 18 hand lines are drawn in both modes, and the clip hides the ones that fall off
        // screen.
        for (int slot = 0; slot < 18; ++slot) {
            graphics.drawLine(0, 0, LayoutConstants.handX[slot], LayoutConstants.handY[slot]);
        }

        graphics.setColor(4905810);
        graphics.fillArc(-21, -21, 42, 42, startAngle, arcAngle);
        graphics.setColor(0);
        graphics.drawArc(-21, -21, 42, 42, startAngle, arcAngle);
        graphics.setColor(0);
        graphics.drawArc(-68, -68, 136, 136, startAngle, arcAngle);
        if (this.game.settings.round == 3) {
            graphics.drawImage(MediaLoader.images[26], -(MediaLoader.images[26].getWidth() >> 1), -(MediaLoader.images[26].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        if (highlighted) {
            graphics.drawImage(MediaLoader.images[19], -54, -61, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(MediaLoader.images[18], -54, -61, Graphics.TOP | Graphics.LEFT);
        }

        Widget.popClip(graphics);
    }

    /**
     * Draws the 165 by 69 board at centerX - 82, headerY, with the origin moved to that corner. It
     * draws the straight edges, a three-layer zigzag border and then a 4 by 12 grid of letter
     * cells whose colors come from game.letterState.
     */
    public final void drawBoard(Graphics graphics) {
        int left = this.centerX - 82;
        Widget.pushClip(graphics, left, this.headerY, 165, 69, left, this.headerY);
        graphics.setColor(11389183);

        // Each entry is a horizontal or vertical line given by its two end points
        for (int i = 0; i < LayoutConstants.boardEdges.length; i += 4) {
            // Entries come in fours (x1, y1, x2, y2). The width and height formulas assume the
            // second point is not left of or above the first. For example, (0, 0, 10, 0) fills an
            // 11 by 1 rectangle.
            boolean horizontal = LayoutConstants.boardEdges[i] != LayoutConstants.boardEdges[i + 2];
            graphics.fillRect(LayoutConstants.boardEdges[i], LayoutConstants.boardEdges[i + 1],
                    horizontal ? 1 + LayoutConstants.boardEdges[i + 2] - LayoutConstants.boardEdges[i] : 1,
                    horizontal ? 1 : 1 + LayoutConstants.boardEdges[i + 3] - LayoutConstants.boardEdges[i + 1]);
        }

        // Each layer pulls every coordinate 1 pixel toward the middle of the area. x values above
        // 82 and y values above 34 (the midpoints of 165 and 69) move down by layer, and the rest
        // move up.
        for (int layer = 0; layer < 3; ++layer) {
            graphics.setColor(LayoutConstants.layerColors[layer]);
            int prevX = LayoutConstants.zigzag[0] + layer;
            int prevY = LayoutConstants.zigzag[1] + layer;
            int x = prevX;
            int y = prevY;
            boolean horizontal = true;

            // Alternating x and y coordinates, each layer drawn one pixel further inside
            for (int i = 2; i < LayoutConstants.zigzag.length; ++i) {
                if (horizontal) {
                    x = LayoutConstants.zigzag[i] + (LayoutConstants.zigzag[i] > 82 ? -layer : layer);
                } else {
                    y = LayoutConstants.zigzag[i] + (LayoutConstants.zigzag[i] > 34 ? -layer : layer);
                }

                // Fills the segment from the previous point to the new one, including both ends,
                // in either direction. For example, prevX 10 and x 4 give rectX 4 and width 7.
                int rectX = x > prevX ? prevX : x;
                int rectWidth = x > prevX ? 1 + x - prevX : 1 + prevX - x;
                int rectY = y > prevY ? prevY : y;
                int rectHeight = y > prevY ? 1 + y - prevY : 1 + prevY - y;
                graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                horizontal = !horizontal;
                prevX = x;
                prevY = y;
            }
        }

        int cell = 0;
        int cellY = 5;

        // Letter grid of 4 rows by 12 cells; the corner cells stay empty
        for (int row = 0; row < 4; ++row) {
            // Cells are 12 by 14 on a 13 by 15 pitch from (5, 5), so the last column ends at 160
            // and the last row at 64. Both fit inside the 165 by 69 clip.
            int cellX = 5;

            for (int column = 0; column < 12; ++column) {
                byte state = this.game.letterState[cell];
                int color;
                if (state == 2) {
                    color = 9699501;
                } else if (state == 0) {
                    // An empty cell is skipped (color -1) only at indices 0, 11, 36 and 47, which
                    // are the four corners of the 4 by 12 grid.
                    color = cell != 0 && cell != 11 && cell != 36 && cell != 47 ? 3257726 : -1;
                } else if (this.game.cursor == cell && this.game.state == 6 && System.currentTimeMillis() % 1000L >= 500L) {
                    color = 14558463;
                } else {
                    color = 16777215;
                }

                graphics.setColor(color);
                if (color != -1) {
                    graphics.fillRect(cellX, cellY, 12, 14);
                    // A state above 32 is itself the character code, and that character is drawn
                    // on the cell.
                    if (state > 32) {
                        TextBlock.drawChar(graphics, 2, cellX + 3, cellY + 3, state);
                    }
                }

                ++cell;
                cellX += 13;
            }

            cellY += 15;
        }

        Widget.popClip(graphics);
    }

    /**
     * Chooses a template from MediaLoader.strings for messageText, based on game state, round,
     * score and result, and fills in placeholders where needed. blink alternates every 12 ticks
     * and cycle steps through 0, 1 and 2, so many messages are shown for only part of each period.
     * When no template is picked, the first settings.length bytes of settings.raw are shown
     * instead. Any state not listed returns early, leaving the message cleared with color -1.
     */
    public final void updateMessage() {
        int blink = this.game.ticks / 12 % 2;
        int cycle = this.game.ticks / 12 % 3;
        int text = -1;
        this.messageText.color = -1;
        this.messageText.setText(null);
        boolean timed = this.game.settings.round == 3;
        int startValue = WordGame.scoreTable[this.game.settings.round][this.game.wheelIndex];
        switch (this.game.state) {
            case 2:
                if (timed) {
                    if (blink == 0) {
                        text = 76;
                    }
                } else if (!this.game.anyVowel) {
                    if (cycle == 0) {
                        text = 47;
                    } else if (cycle == 1) {
                        text = 44;
                    }
                } else if (!this.game.anyConsonant) {
                    // 250 is the same score threshold that paint uses to show the third tab.
                    if (this.game.score >= 250) {
                        if (cycle == 0) {
                            text = 46;
                        } else if (cycle == 1) {
                            text = 48;
                        }
                    } else if (blink == 0) {
                        text = 42;
                    }
                } else if (this.game.score >= 250) {
                    if (blink == 0) {
                        text = 45;
                    }
                } else if (blink == 0) {
                    text = 44;
                }
                break;
            case 5:
                if (timed) {
                    if (blink == 0) {
                        // Three or more guesses select template 80 and exactly two select 79.
                        // Otherwise template 78 is used with a digit filled in.
                        if (this.game.guesses >= 3) {
                            text = 80;
                        } else if (this.game.guesses == 2) {
                            text = 79;
                        } else {
                            text = 78;
                            // Writes a digit into the template: 51 - guesses gives '3' at 0 and
                            // '2' at 1.
                            MediaLoader.strings[78][this.stateOffset] = (byte) (51 - this.game.guesses);
                        }
                    }
                } else if ((this.game.flags & 1) != 0) {
                    if (blink == 0) {
                        text = 49;
                    }
                } else if (cycle == 0) {
                    if ((startValue & 67108864) != 0 && !this.game.guessedWheel) {
                        text = 54;
                    } else if ((startValue & 134217728) != 0) {
                        text = 55;
                    } else {
                        text = 52;
                        // 48 + value / 100 gives the digit character, for example 500 gives '5'.
                        // This yields one digit only while the value is below 1000.
                        MediaLoader.strings[52][this.valueOffset] = (byte) (48 + (startValue & 16777215) / 100);
                    }
                } else if (cycle == 1) {
                    text = 50;
                }
                break;
            case 6:
                if (blink == 0) {
                    text = 51;
                }
                break;
            case 7:
                break;
            case 9:
                // The first guessed letter is copied into templates 65, 66 and 67 and is also
                // counted on the board.
                byte first = this.game.guess[0];
                switch (this.game.result) {
                    case 0:
                        text = 53;
                        this.messageText.color = 37549;
                        break;
                    case 1:
                        text = 56;
                        this.messageText.color = 37549;
                        break;
                    case 2:
                        text = 65;
                        MediaLoader.strings[65][this.colorOffset] = first;
                        this.messageText.color = 37549;
                        break;
                    case 3:
                        byte count = 0;
                        int boardIndex = 48;

                        // Counts how many of the 48 entries of settings.packed equal the letter. A
                        // count of exactly 1 uses template 66, and any other count, including 0,
                        // uses 67 with 48 + count as its digit, so 3 becomes '3'.
                        while (--boardIndex >= 0) {
                            if (this.game.settings.packed[boardIndex] == first) {
                                ++count;
                            }
                        }

                        if (count == 1) {
                            text = 66;
                            MediaLoader.strings[66][this.tileOffset] = first;
                        } else {
                            text = 67;
                            MediaLoader.strings[67][this.countDigitOffset] = (byte) (48 + count);
                            MediaLoader.strings[67][this.countDigitOffset2] = first;
                        }
                        break;
                    case 5:
                        text = 59;
                        this.messageText.color = 37549;
                        break;
                    case 6:
                        text = 60;
                        this.messageText.color = 2209362;
                        break;
                    case 7:
                        text = 61;
                        this.messageText.color = 37549;
                        break;
                    case 8:
                        text = 69;
                        this.messageText.color = 37549;
                        break;
                    case 9:
                        text = 77;
                        // Writes the whole letterSet into the name field of template 77, counting
                        // down from its last index.
                        int letterIndex = WordGame.letterSet.length;

                        while (--letterIndex >= 0) {
                            MediaLoader.strings[77][this.nameOffset + letterIndex] = WordGame.letterSet[letterIndex];
                        }
                        break;
                    case 10:
                        text = 77;
                        byte[] nameText = MediaLoader.strings[77];
                        // Copies the typed letters into the name field and fills the rest with
                        // spaces. For example, with letterSet of length 5 and 2 guesses, positions
                        // 0 and 1 hold the guesses and 2 to 4 hold 32.
                        int typed = this.game.guesses;

                        while (--typed >= 0) {
                            nameText[this.nameOffset + typed] = this.game.guess[typed];
                        }

                        // Blank out the rest of the name
                        int pad = WordGame.letterSet.length;

                        while (--pad >= this.game.guesses) {
                            nameText[this.nameOffset + pad] = 32;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Template 70 is the fallback for this state. In cycle 2 of a solved timed round
                // it is still what gets shown, so this state always ends with a template.
                text = 70;
                if (this.game.solved) {
                    this.messageText.color = 2209362;
                    if (timed) {
                        if (cycle == 0) {
                            text = 71;
                        } else if (cycle == 1) {
                            text = 72;
                        }
                    } else if (this.game.settings.round == 1 && this.game.extraPoints == 0) {
                        if (cycle == 0) {
                            text = 58;
                        } else if (cycle == 1) {
                            text = 68;
                        }
                    } else if (blink == 0) {
                        text = 68;
                    }
                } else {
                    this.messageText.color = 16720978;
                    if (timed) {
                        if (cycle == 0) {
                            text = 73;
                        } else if (cycle == 1) {
                            text = 74;
                        }
                    } else if (blink == 0) {
                        text = 63;
                    }
                }
                break;
            default:
                return;
        }

        // When no template was chosen (text is -1), the range from settings.raw fills the message
        // instead.
        if (text >= 0) {
            this.messageText.setText(MediaLoader.strings[text]);
        } else {
            this.messageText.setTextRange(this.game.settings.raw, 0, this.game.settings.length);
        }

    }

    /**
     * Draws one frame. Phases 3 and 4, and the exit flag, use the bar-and-dial view. All other
     * phases use the board view. The board view fully clears and redraws when the phase differs
     * from game.lastState or the summary flag is set; in steady frames it redraws less.
     */
    public final void paint(Graphics graphics) {
        this.game.timeHasUp();
        short ticks = this.game.ticks;
        byte phase = this.game.state;
        boolean showSummary = phase == 10 && (this.game.flags & 4) != 0;
        int previous = this.game.lastState;
        this.game.currentIndex();
        if (phase == 3 || phase == 4 || GameScreen.gameExiting) {
            // Loading bar with the full dial
            if (ticks == 0 || GameScreen.gameExiting) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.display.width, this.display.height);
            }

            // Maps game.getSwing() to a bar position from 4 upward. For example, swing 18 gives 4
            // + 1962 / 36 = 58, and the fill width is then 55.
            int progress = 4 + this.game.getSwing() * 109 / 36;
            int barX = this.centerX - (MediaLoader.images[20].getWidth() >> 1);
            int barHeight = MediaLoader.images[20].getHeight();
            // Two thirds of the way down: the addition happens before the shift, and then the
            // result is divided by 3. The clamp keeps the whole bar on screen.
            int barY = (this.display.height - barHeight + 71 << 1) / 3;
            if (barY > this.display.height - barHeight) {
                barY = this.display.height - barHeight;
            }

            graphics.drawImage(MediaLoader.images[20], barX, barY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16758272);
            graphics.fillRect(barX + 4, barY + 2, progress + 1 - 4, 4);
            graphics.drawImage(MediaLoader.images[21], barX + progress - 1, barY, Graphics.TOP | Graphics.LEFT);
            // In phase 4 the dial is redrawn every frame; otherwise only every 72 ticks. During
            // the spin the pointer uses the alternate image on even ticks until the current index
            // reaches game.wheelIndex.
            if (phase == 4 || ticks % 72 == 0 || GameScreen.gameExiting) {
                this.drawDial(graphics, true, phase == 4 && (ticks & 1) == 0 && this.game.wheelIndex != this.game.currentIndex());
            }

            // Starting from 0, the check fails at 0 and 1 and passes on the third phase-4 frame.
            // Sound 6 is then started once, and the delay is set to -1 so the check is skipped
            // from then on.
            if (phase == 4 && GameScreen.spinSoundDelay >= 0 && GameScreen.spinSoundDelay++ > 1) {
                GameScreen.spinSoundDelay = -1;
                GameScreen.updateSound(6, false);
            }

            if (phase == 4 && this.game.wheelIndex == this.game.currentIndex()) {
                ++this.idleFrames;
                if (this.idleFrames == 5) {
                    MediaLoader.stopCurrent();
                }
            } else {
                this.idleFrames = 0;
            }

            // Cleared after one frame, so the exit-time full clear and dial redraw happen only
            // once.
            GameScreen.gameExiting = false;
        } else {
            // The board is redrawn every frame in phases 1, 6 and 9, for the cursor flash and cell
            // changes. In other phases it is redrawn only when the background is repainted.
            if (phase == 6 || phase == 1 || phase == 9 || previous != phase || showSummary) {
                if (previous != phase || showSummary) {
                    graphics.setColor(2171986);
                    graphics.fillRect(0, 0, this.display.width, this.panelY);
                    graphics.setColor(0);
                    graphics.fillRect(0, this.panelY, this.display.width, this.display.height - this.panelY);
                }

                this.drawBoard(graphics);
            }

            if (previous == phase && !showSummary) {
                if (this.game.settings.round == 3 && this.game.countdown != 0) {
                    int seconds = this.game.roundTime;
                    // Formats the seconds as M:SS in digitBuffer using ASCII digits and ':' (58).
                    // For example, 125 gives "2:05". The minutes field holds a single digit.
                    this.digitBuffer[0] = (byte) (48 + seconds / 60);
                    int rest = seconds % 60;
                    this.digitBuffer[1] = 58;
                    this.digitBuffer[2] = (byte) (48 + rest / 10);
                    int units = rest % 10;
                    this.digitBuffer[3] = (byte) (48 + units);
                    this.timerText.text = this.digitBuffer;
                    this.timerText.length = 4;
                    this.timerText.render(graphics);
                }
            } else {
                // Status bar at the bottom of the screen
                int statusY = this.display.height - 20;
                graphics.setColor(11918335);
                graphics.fillRect(0, statusY, this.display.width, 1);
                ++statusY;
                graphics.setColor(7049901);
                graphics.fillRect(0, statusY, this.display.width, 19);
                if (this.game.settings.round == 3) {
                    if (this.game.countdown != 0) {
                        int seconds = this.game.roundTime;
                        this.digitBuffer[0] = (byte) (48 + seconds / 60);
                        int rest = seconds % 60;
                        this.digitBuffer[1] = 58;
                        this.digitBuffer[2] = (byte) (48 + rest / 10);
                        int units = rest % 10;
                        this.digitBuffer[3] = (byte) (48 + units);
                        this.timerText.text = this.digitBuffer;
                        this.timerText.length = 4;
                        this.timerText.render(graphics);
                    }
                } else {
                    // Template 39 gets game.wheelLimit written as a digit at its '@' position. A
                    // limit of exactly 1 uses template 40 as it is.
                    if (this.game.wheelLimit != 1) {
                        this.timerText.text = MediaLoader.strings[39];
                        this.timerText.length = (short) this.timerText.text.length;
                        this.timerText.text[this.levelDigitOffset] = (byte) (this.game.wheelLimit + 48);
                    } else {
                        this.timerText.text = MediaLoader.strings[40];
                        this.timerText.length = (short) this.timerText.text.length;
                    }

                    this.timerText.render(graphics);
                    GameScreen.formatNumber(this.scoreText, this.digitBuffer, this.game.score);
                    this.scoreText.render(graphics);
                    // The bonus and the image at x 37 appear only while game.extraPoints is
                    // positive.
                    if (this.game.extraPoints > 0) {
                        GameScreen.formatNumber(this.bonusText, this.digitBuffer, this.game.extraPoints);
                        this.bonusText.render(graphics);
                        graphics.drawImage(MediaLoader.images[8], 37, statusY + 9, Graphics.TOP | Graphics.LEFT);
                    }

                    if (this.game.freeSpin) {
                        graphics.drawImage(MediaLoader.images[6], this.firstTab.left + 38, this.firstTab.top + 4, Graphics.TOP | Graphics.LEFT);
                    }
                }

                this.drawDial(graphics, false, false);
            }

            byte letter = -1;
            if (phase == 5) {
                // guess[guesses] is the pending letter. Only codes 65..90 are shown, and
                // they also index usedLetters as letter - 65.
                if ((letter = this.game.guess[this.game.guesses]) >= 65 && letter <= 90) {
                    // A letter that has already been used gets a different background here and is
                    // drawn with font 2 instead of 1 further down.
                    graphics.setColor(this.game.usedLetters[letter - 65] ? 10066329 : 14567680);
                    graphics.fillRect(this.centerX - 11, this.panelY + 11, 22, 11);
                } else {
                    letter = -1;
                }
            }

            int panelX = this.centerX - 57 - 3;
            graphics.translate(panelX, this.panelY);
            int paletteLength = LayoutConstants.palette.length;

            // Each group is an RGB color followed by rectangles until a negative entry
            for (int p = 0; p < paletteLength; ++p) {
                // Each entry is read as unsigned with & 255. After the three color bytes, groups
                // of four (x, y, width, height) follow until a negative entry, which the loop's
                // own ++p then steps over. For example, r, g, b, 0, 0, 10, 5, -1 fills one 10 by 5
                // rectangle.
                graphics.setColor((LayoutConstants.palette[p] & 255) << 16 | (LayoutConstants.palette[p + 1] & 255) << 8 | LayoutConstants.palette[p + 2] & 255);
                p += 3;

                while (p < paletteLength && LayoutConstants.palette[p] >= 0) {
                    graphics.fillRect(LayoutConstants.palette[p], LayoutConstants.palette[p + 1], LayoutConstants.palette[p + 2], LayoutConstants.palette[p + 3]);
                    p += 4;
                }
            }

            // Subtraction binds before the shift, so this centers the image in the 120-pixel
            // panel: an image 80 wide goes at x 20.
            graphics.drawImage(MediaLoader.images[22], 120 - MediaLoader.images[22].getWidth() >> 1, 10, Graphics.TOP | Graphics.LEFT);
            graphics.translate(-panelX, -this.panelY);
            if (letter >= 0) {
                TextBlock.drawChar(
                        graphics,
                        this.game.usedLetters[letter - 65] ? 2 : 1,
                        this.centerX - 4,
                        this.panelY + 13,
                        letter
                );
            }

            updateMessage();
            this.messageText.render(graphics);
            // Blinks only in phase 2, during the second half of each second by the system clock.
            boolean blinkOn = System.currentTimeMillis() % 1000L >= 500L && phase == 2;
            if (phase != 10) {
                if (this.game.settings.round == 3) {
                    if (phase == 2) {
                        this.firstTab.selected = blinkOn;
                        this.firstTab.render(graphics);
                    } else if (phase == 5 || phase == 6 || phase == 9 && this.game.result == 10) {
                        // Two rows of font-0 letters: the typed guesses at height - 29 and the
                        // full letterSet 9 pixels above them, both starting at x 11.
                        int charX = 11;
                        int charY = this.display.height - 20 - 9;

                        for (int i = 0; i < this.game.guesses; ++i) {
                            TextBlock.drawChar(graphics, 0, charX, charY, this.game.guess[i]);
                            charX += LayoutConstants.letterWidths[0] + LayoutConstants.letterGaps[0];
                        }

                        charX = 11;
                        charY = this.display.height - 20 - 18;

                        for (int i = 0; i < WordGame.letterSet.length; ++i) {
                            TextBlock.drawChar(graphics, 0, charX, charY, WordGame.letterSet[i]);
                            charX += LayoutConstants.letterWidths[0] + LayoutConstants.letterGaps[0];
                        }
                    }
                } else {
                    // The first tab appears only while game.anyConsonant holds, and the third only
                    // with game.anyVowel and a score of at least 250, which matches the conditions
                    // updateMessage checks in state 2.
                    this.firstTab.selected = this.game.selection == 0;
                    if (this.game.anyConsonant) {
                        this.firstTab.render(graphics);
                    }

                    this.secondTab.selected = this.game.selection == 1;
                    this.secondTab.render(graphics);
                    this.thirdTab.selected = this.game.selection == 2;
                    if (this.game.anyVowel && this.game.score >= 250) {
                        this.thirdTab.render(graphics);
                    }
                }
            }

            if (phase == 10 && (this.game.flags & 4) != 0) {
                // Score box with an animated shutter
                int frame = ticks / 2;
                if (frame >= LayoutConstants.frames.length / 3) {
                    frame = LayoutConstants.frames.length / 3 - 1;
                }

                int boxX = this.centerX - 70 + 15;
                // Subtraction binds before the shift. For example, at height 208 this gives (104 -
                // 106 >> 1) + 16 = -1 + 16 = 15.
                int boxY = (this.display.height / 2 - 106 >> 1) + 16;
                Widget.pushClip(graphics, boxX, boxY, 140, 106, boxX, boxY);
                byte stepX = LayoutConstants.frames[frame * 3];
                byte stepY = LayoutConstants.frames[frame * 3 + 1];
                int rows = LayoutConstants.frames[frame * 3 + 2];
                graphics.setColor(6003916);
                graphics.fillRect(0, 0, 118, 58);
                graphics.setColor(13420145);
                graphics.fillRect(1, 1, 116, 56);
                // Passing null only formats the score into digitBuffer and returns the digit
                // count, which is used to center the number on x 54.
                int digits = GameScreen.formatNumber(null, this.digitBuffer, this.game.score);
                TextBlock.drawChars(graphics, 2, 54 - (TextBlock.measureWidth(2, this.digitBuffer, 0, digits) >> 1), 32 - (LayoutConstants.textHeights[2] >> 1), this.digitBuffer, 0, digits);
                graphics.setColor(stepY > 0 ? 14603405 : 12104543);
                int shutterX = 1;
                int shutterY = 57;
                // Stripes are |stepY| pixels tall and move by (stepX, stepY) until rows is used
                // up. With a positive step they run downward from y 57. With a negative step they
                // start at 57 + stepY and rise.
                int stripe = stepY > 0 ? stepY : -stepY;
                if (stepY < 0) {
                    shutterY = 57 + stepY;
                    shutterX = 1 + stepX;
                }

                for (; rows > 0; rows -= stripe) {
                    graphics.fillRect(shutterX, shutterY, 116, stripe);
                    shutterX += stepX;
                    shutterY += stepY;
                }

                // Undoes the last step so that the edge lines meet the final stripe. For example,
                // stepY -4 and rows 8 draw stripes at 53 and 49; the loop ends at 45, and this
                // brings it back to 49.
                if (stepY < 0) {
                    shutterY -= stepY;
                    shutterX -= stepX;
                }

                graphics.setColor(6003916);
                // Joins the bottom corners of the box to the two ends of the shutter edge. A
                // bottom border is added when the shutter rises.
                graphics.drawLine(0, 58, shutterX, shutterY);
                graphics.drawLine(117, 58, shutterX + 118 - 1, shutterY);
                graphics.fillRect(shutterX, shutterY, 118, 1);
                if (stepY < 0) {
                    graphics.fillRect(0, 58, 118, 1);
                }

                Widget.popClip(graphics);
            }

            // lastState is updated last, so every check in this frame still sees the change.
            // The next frame then treats the phase as steady.
            if (previous != phase) {
                this.game.lastState = phase;
            }

        }
    }
}
