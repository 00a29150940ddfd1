import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text is a byte range in a shared array, drawn glyph by glyph from a fixed-width font strip.
 */
public final class TextBlock extends Widget {
   // Text by reference.
   public byte text[];

   // Index of first valid character.
   public short start;

   // Number of valid chars.
   public short length;

   //--Flags.

   // Font index.
   static final int FONT_MASK = 0x07;

   // Horizontal alignment, left by default.
   static final int ALIGN_MASK = 0x38;
   static final int ALIGN_RIGHT = 0x10;
   static final int ALIGN_HCENTER = 0x20;

   // Widget has multi-lines, thus performs line wrapping, or not.
   static final int MULTILINE = 0x40;

   // Width changes leave the height untouched.
   static final int FIXED_HEIGHT = 0x80;

   // Draw the stash icon in the top left corner, or its right half.
   static final int STASH = 0x100;
   static final int STASH_RIGHT = 0x200;

   // Bitfield.
   public short flags;

   // Line starts and lengths, in pairs, terminated by -1.
   public short[] lineBreaks;

   // True once the text is laid out for the current width.
   public boolean laidOut;

   // Text given by reference so that it can be replaced w/o allocating
   // new blocks.
   public TextBlock(byte refText[],
             int offset,
             int len,
             int flags,
             BorderStyle border) {
      super(border);
      text = refText;
      start = (short)offset;
      length = (short)len;
      this.flags = (short)flags;

      // Single-line blocks get their height now; multi-line blocks wait for a setWidth().
      if ((flags & MULTILINE) == 0) {
         setWidth(0);
      }
   }

   // Full constructor.
   public TextBlock(byte refText[],
             int offset,
             int len,
             int flags,
             BorderStyle border,
             int bgColor,
             int x,
             int y,
             int w,
             int h,
             boolean enabled) {
      super(border, bgColor, x, y, w, h);
      visible = enabled;
      text = refText;
      start = (short)offset;
      length = (short)len;
      this.flags = (short)flags;
   }

   // !! Text drawing and line breaking depend on the current width.
   // So this update must be used directly to set the width.
   public final void setWidth(int wid) {
      // Skips only when the width is unchanged and already laid out; setTextRange clears the flag
      // to force a rewrap.
      if (width == wid && laidOut) return;
      width = (short)wid;
      laidOut = true;

      int fontId = flags & FONT_MASK;

      // Records the width only: no wrapping, and the line breaks are kept.
      if ((flags & FIXED_HEIGHT) != 0) return;

      if ((flags & MULTILINE) == 0) {
         // Fixed height, single line.
         height = (short)(LayoutConstants.textHeights[fontId] + style.topInset + style.bottomInset);
         return;
      }

      int wdt = width - style.leftInset - style.rightInset;
      // The last character needs no trailing spacing. Width 50, char width 5 and spacing 1 give 51
      // / 6 = 8 characters.
      int wchars = (wdt + LayoutConstants.letterGaps[fontId]) /
         (LayoutConstants.letterWidths[fontId] + LayoutConstants.letterGaps[fontId]);

      // Never fewer than 4 characters per line, even when narrower.
      if (wchars < 4) wchars = 4;

      // A newline or CR sends even a short text through the wrapping below.
      int n = start + length;
      while (--n >= start && text[n] != '\n' && text[n] != '\r');

      // Multi-line blocks need lineBreaks allocated by the caller, with at least 3 entries.
      if (length <= wchars && n < start) {
         lineBreaks[0] = start;
         lineBreaks[1] = length;
         lineBreaks[2] = -1;
         height = (short)(LayoutConstants.textHeights[fontId] + style.topInset + style.bottomInset);
         return;
      }

      // We do have some wrapping work.

      // i is the start of the current line.
      // j is the last break candidate, k the start of the text after it.
      int i = start;
      int end = start + length;
      int j = i;
      int k = i;
      int a;
      int b = 0;
      char c;

      // Just take terminating characters into account.
      for (a = i; a <= end; ++a) {
         // A newline at the end flushes the last line.
         c = (char)(a == end? 0x0a: text[a]);

         // A period breaks only when followed by a non-blank, as in "a.b"; the break then comes
         // after the period.
         if (c == '\n' || c == ' ' || c == '\r' ||
            c == '.' && a < end - 1 && (text[a + 1]) != ' ' && text[a + 1] != '\r' &&
            text[a + 1] != '\n') {
            if (a - i <= wchars) {
               // Line still fits, remember this break candidate.
               if (c == '.') {
                  // The period stays on this line, and the next line starts right after it, so no
                  // byte is dropped.
                  ++a;
                  j = a;
                  k = a;
                  continue;
               }
               j = a;
               k = a + 1;
            }
            else if (j != i) {
               // Too wide: break at the last candidate, restoring spaces.
               int k2 = j - 1;
               // Rewrites underscores between the line's first and last bytes as spaces in the
               // shared array, which the caller also sees.
               while (--k2 > i)
                  if (text[k2] == '_') text[k2] = ' ';

               lineBreaks[b++] = (short)i;
               lineBreaks[b++] = (short)(j - i);
               // Stops with two slots left so the -1 terminator fits; further lines are dropped.
               if (b >= lineBreaks.length - 2) break;

               if (c == '.') {
                  i = k;
                  ++a;
                  j = a;
                  k = a;
                  continue;
               }

               i = k;
               j = a;
               k = a + 1;
            }
            else if (c == '.') ++a;
            else if (c == ' ') c = '\n';

            // Hard break: a newline or CR, or a space after a single word wider than the line.
            if (c != ' ') {
               lineBreaks[b++] = (short)i;
               lineBreaks[b++] = (short)(a - i);
               if (b >= lineBreaks.length - 2) break;

               // The byte after a CR is skipped, so CR LF makes one break.
               if (c == '\r') ++a;
               else if (c == '.') {
                  j = a;
                  k = a;
                  i = a;
                  continue;
               }

               i = a + 1;
               j = i;
               k = i;
            }
         }
      }

      lineBreaks[b] = -1;

      // Lines times line pitch, minus one spacing. 3 lines of height 8 with spacing 2 give 28 plus
      // insets.
      height = (short)((LayoutConstants.textHeights[fontId] +
         LayoutConstants.lineGaps[fontId]) * (b / 2) -
         LayoutConstants.lineGaps[fontId] +
         style.topInset + style.bottomInset);
   }

   public final void setText(byte replacementText[]) {
      if (replacementText == null)
         setTextRange(null, 0, 0);
      else
         setTextRange(replacementText, 0, replacementText.length);
   }

   // Multi-line text is wrapped again on the next setWidth().
   public final void setTextRange(byte replacementText[], int offset, int len) {
      text = replacementText;
      start = (short)offset;
      length = (short)len;

      // Lets the next setWidth() rewrap even at the same width.
      if ((flags & MULTILINE) != 0)
         laidOut = false;
   }

   public final void paintContent(Graphics g) {
      super.paintContent(g);

      int fontId = flags & FONT_MASK;
      int align = flags & ALIGN_MASK;
      int x;

      // Vertical drawing position, first line only, from top of text box.
      int y = style.topInset;

      if ((flags & MULTILINE) == 0) {
         switch (align) {
            case ALIGN_RIGHT:
               x = width - style.rightInset - measureWidth(fontId, text, start, length);
               break;

            case ALIGN_HCENTER:
               // Centred between the insets. Width 100, insets 4 and 6 and text 30 give x = 34.
               x = (width + style.leftInset - style.rightInset - measureWidth(fontId, text, start, length)) >> 1;
               break;

            default:
               x = style.leftInset;
         }

         drawChars(g, fontId, x, y, text, start, length);
      }
      else {
         // Draw only the lines inside the clip.
         int clipY = g.getClipY();
         int clipBot = clipY + g.getClipHeight();

         // Stops at the -1 terminator or below the clip; y still advances for lines above the
         // clip.
         for (int i = 0; lineBreaks[i] >= 0 && y < clipBot;
              y += LayoutConstants.textHeights[fontId] + LayoutConstants.lineGaps[fontId], i += 2) {
            if (y + LayoutConstants.textHeights[fontId] > clipY) {
               short idx = lineBreaks[i];
               short wid;
               // Empty lines, such as from consecutive newlines, only take vertical space.
               if ((wid = lineBreaks[i + 1]) > 0) {
                  switch (align) {
                     case ALIGN_RIGHT:
                        x = width - style.rightInset - measureWidth(fontId, text, idx, wid);
                        break;

                     case ALIGN_HCENTER:
                        x = (width + style.leftInset - style.rightInset - measureWidth(fontId, text, idx, wid)) >> 1;
                        break;

                     default:
                        x = style.leftInset;
                  }

                  drawChars(g, fontId, x, y, text, idx, wid);
               }
            }
         }
      }

      if ((flags & STASH) != 0) {
         // The 12 by 12 clip is not restored here. STASH_RIGHT shifts the image 12 pixels left so
         // only its right half shows.
         g.clipRect(0, 0, 12, 12);
         g.drawImage(MediaLoader.images[3],
                     (flags & STASH_RIGHT) == 0? 0: -12,
                     0,
                     Graphics.TOP | Graphics.LEFT);
      }
   }

   // Fixed-width font: the width depends only on the length.
   public static final int measureWidth(int fontId, byte text[], int start, int len) {
      // Ignores text and start. 4 characters of width 5 with spacing 1 measure 23; 0 characters
      // measure minus one spacing.
      return (LayoutConstants.letterWidths[fontId] +
         LayoutConstants.letterGaps[fontId]) * (len) -
         LayoutConstants.letterGaps[fontId];
   }

   public static final void drawChar(Graphics g, int fontId, int x, int y, byte c) {
      // Clip to the character cell.
      pushClip(g, x, y, LayoutConstants.letterWidths[fontId], LayoutConstants.textHeights[fontId], 0, 0);

      byte offset;
      // The strip starts at the space character. 'a' (97) minus 64 gives 33, the same offset as
      // 'A' (65) minus 32.
      if (c >= 'a' && c <= 'z')
         // Lowercase letters use the uppercase glyphs.
         offset = (byte)(c - 64);
      else offset = (byte)(c - ' ');

      // Shift the font strip so the glyph falls in the clip.
      g.drawImage(MediaLoader.images[fontId],
                  x - LayoutConstants.letterWidths[fontId] * offset,
                  y,
                  Graphics.TOP | Graphics.LEFT);

      popClip(g);
   }

   public static final void drawChars(Graphics g,
                               int fontId,
                               int x,
                               int y,
                               byte text[],
                               int start,
                               int len) {
      // Cut at side.
      // Underscore for empty space.
      int c;
      Image font = MediaLoader.images[fontId];
      byte charWidth = LayoutConstants.letterWidths[fontId];
      byte lineHeight = LayoutConstants.textHeights[fontId];
      byte charSpacing = LayoutConstants.letterGaps[fontId];

      len += start;
      for (; start < len; ++start) {
         // An underscore draws nothing but still takes a character cell.
         if ((c = text[start]) != '_') {
            pushClip(g, x, y, charWidth, lineHeight, 0, 0);

            if (c >= 'a' && c <= 'z')
               // Lowercase letters use the uppercase glyphs.
               c -= 64;
            else c -= ' ';

            // Shift the font strip so the glyph falls in the clip.
            g.drawImage(font,
                        x - charWidth * c,
                        y,
                        Graphics.TOP | Graphics.LEFT);

            popClip(g);
         }

         x += charWidth + charSpacing;
      }
   }
}
