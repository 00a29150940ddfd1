import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------
// A menu implemented as a scrollable list of widgets, with an optional header,
// a prompt and a trailing row of equally wide items.

public final class ScrollMenu extends Widget {
   // Menu label.
   public Widget header;

   // Menu prompt, at bottom.
   public Widget prompt;
   /**
    * Height reserved for the prompt at the bottom; layout skips the prompt entirely while this is
    * zero.
    */
   public short promptHeight;

   // List of trailing items, laid out in one row at equal widths.
   public Vector trailingItems = new Vector(1, 1);

   // List of the default menu items.
   public Vector items = new Vector(2, 4);

   // Background of main scrollable group.
   public Widget body;

   // Scroll bar.
   public Widget scrollTrack, scrollThumb;

   // Background of the trailing row.
   public Widget footer;

   // Maximum spacing added between items when they don't fill the viewport.
   public byte scrollStep;

   // Current scrolling offset.
   public short scrollOffset;

   // Total height of default items.
   public short contentHeight;

   // Current layout validity flag.
   public boolean layoutValid;

   // Number of focusable, standard items.
   public byte focusableCount;

   // Index of focused item, default or trailing, or -1 when in inactive mode.
   public byte focusIndex;

   // Scrollable viewport height, i.e. total height minus prompt and header.
   public short viewHeight;

   // Create menu.
   public ScrollMenu(Widget h,
              BorderStyle outerStyle,
              BorderStyle bodyStyle,
              BorderStyle trackStyle,
              BorderStyle thumbStyle,
              BorderStyle footerStyle,
              int color,
              int bodyColor,
              int footerColor,
              int trackColor,
              int thumbColor) {
      super(outerStyle, color, 0, 0, 0, 0);

      header = h;

      // Background for main scrollable menu area.
      body = new Widget(bodyStyle, bodyColor, 0, 0, 0, 0);

      // Scroll bar.
      scrollTrack = new Widget(trackStyle, trackColor, 0, 0, 6, 0);
      scrollThumb = new Widget(thumbStyle, thumbColor, 0, 0, 6, 0);

      footer = new Widget(footerStyle, footerColor, 0, 0, 0, 0);
   }

   // Empty menu.
   public final void reset() {
      header = null;
      prompt = null;
      promptHeight = 0;

      // Items are kept allocated, just set count to zero.
      trailingItems.setSize(0);
      // focusIndex -1 makes the next layout() focus the first item once any exist.
      items.setSize(0);
      focusIndex = -1;

      // Every mutator clears this flag; direct writes to the public fields do not, so callers must
      // clear it themselves.
      layoutValid = false;
   }

   // Set menu title.
   public final void setHeader(Widget w) {
      header = w;
      layoutValid = false;
   }

   public final void setStyle(BorderStyle border) {
      if (style != border) {
         style = border;
         layoutValid = false;
      }
   }

   // Add widget to the main list.
   public final void addItem(Widget wdg) {
      // Duplicates are ignored, so the same widget is never laid out twice in the list.
      if (!items.contains(wdg)) {
         items.addElement(wdg);
         layoutValid = false;
      }
   }

   // Add widget to the trailing row.
   public final void addTrailingItem(Widget wdg) {
      if (!trailingItems.contains(wdg)) {
         trailingItems.addElement(wdg);
         layoutValid = false;
      }
   }

   public final void setWidth(int wid) {
      if (width != wid) {
         width = (short)wid;
         layoutValid = false;
      }
   }

   // Return the currently focused item, or null if none.
   public final Widget getFocusedItem() {
      // Indices below focusableCount count visible list items only; the rest index the trailing
      // row.
      if (focusIndex < 0) return null;
      if (focusIndex >= focusableCount)
         return (Widget)trailingItems.elementAt(focusIndex - focusableCount);

      Widget w;

      // Standard item focused, loop to so many focusable items.
      int i = focusIndex;
      int n = 0;

      // Hidden items skip the decrement. For A visible, B hidden, C visible and focusIndex 1, this
      // returns C. Requires focusIndex < focusableCount, or elementAt runs past the end.
      do w = (Widget)items.elementAt(n++);
      while (!w.visible || --i >= 0);

      return w;
   }

   // Position prompt label at bottom.
   // To be used whenever the prompt size changes.
   public final void positionPrompt() {
      if (prompt != null && promptHeight > 0) {
         prompt.setWidth(width - style.rightInset - style.leftInset);
         prompt.left = (short)style.leftInset;

         // Prompt is at bottom.
         int y = height - style.bottomInset;
         // With y 100, promptHeight 20 and a prompt 10 tall, top is 85, centred in the band 80 to
         // 100; a taller prompt starts at 80 and extends below the band.
         if (prompt.height < promptHeight)
            // Prompt smaller than reserved space.
            prompt.top = (short)(y - (promptHeight + prompt.height) / 2);
         else
            prompt.top = (short)(y - promptHeight);
      }
   }

   // Layout menu.
   public final void layout() {
      // Cached until a mutator clears layoutValid; paintContent and handleKey both call this
      // first.
      if (layoutValid) return;

      // Get menu bounds.
      short top = (short)style.topInset;
      short bot = (short)(height - style.bottomInset);
      short left = (short)style.leftInset;
      short rht = (short)(width - style.rightInset);

      if (header != null) {
         header.left = left;
         header.top = top;
         header.setWidth(rht - left);

         // 2 pixels between header and body.
         top += header.height + 2;
      }

      // Runs here so the prompt follows any change of size or style.
      if (promptHeight > 0) {
         positionPrompt();

         // 3 Pixles between prompt and body.
         bot -= promptHeight + 3;
      }

      int fn;

      if ((fn = trailingItems.size()) > 0) {
         // Footer background.
         footer.left = left;
         footer.width = (short)(rht - left);
         
         int x, prevX = x = footer.style.leftInset;
         int rng = footer.width - footer.style.leftInset - footer.style.rightInset;
         int i;
         Widget w;
         short maxHt = 0;

         for (i = 0; i < fn; ++i) {
            // Edges come from the running total, so widths differ by at most one pixel and sum
            // exactly to rng. With rng 100 and 3 items the widths are 33, 33 and 34.
            int _x = x + (rng * (i + 1)) / fn;
            w = (Widget)trailingItems.elementAt(i);
            // Clear temporary named item styles.
            w.selected = false;

            // Set horizontal bands.
            w.setWidth(_x - prevX);
            w.left = (short)prevX;

            // Make all heights the same.
            w.top = (short)footer.style.topInset;
            // Items are not resized; all share one top, and the footer takes the tallest height.
            if (maxHt < w.height) maxHt = w.height;

            prevX = _x;
         }

         footer.height = (short)(maxHt + footer.style.topInset + footer.style.bottomInset);
         // The footer sits just above the prompt, with 3 pixels between it and the list.
         footer.top = (short)(bot - footer.height);
         bot = (short)(footer.top - 3);
      }

      // Take the remaining space for the general menu list.
      body.left = left;
      body.top = top;
      body.width = (short)(rht - left);
      body.height = (short)(bot - top);

      // Update viewport height.
      viewHeight = (short)(body.height - body.style.topInset - body.style.bottomInset);

      // Two-pass sizing algorithm.
      // The second pass narrows the items when the content exceeds the viewport.
      fn = items.size();
      int wdt = body.width - body.style.leftInset - body.style.rightInset;

      Widget w;
      // At most two passes. The second runs only on overflow, and re-measures items 6 pixels
      // narrower, which can make wrapped text taller.
      for (int pass = 2; --pass >= 0; ) {
         contentHeight = 0;
         focusableCount = 0;
         for (int i = 0; i < fn; ++i) {
            w = (Widget)items.elementAt(i);

            // Set to computed, widths and position them.
            w.setWidth(wdt);
            w.left = (short)body.style.leftInset;
            w.top = (short)(contentHeight + body.style.topInset);
            // Clear temporary named item styles.
            w.selected = false;

            contentHeight += w.height;
            // Hidden items still take height and a position, but are not counted as focusable.
            if (w.visible) ++focusableCount;
         }

         if (contentHeight <= viewHeight) break;

         // Content overflows: leave room for the scroll bar.
         wdt -= 6;
      }

      // With viewHeight 100, content 70, 2 items and scrollStep 4, space is 4. Items shift by 4
      // and 8, and contentHeight becomes 82, including the gap after the last item.
      if (fn > 0 && contentHeight < viewHeight && scrollStep > 0) {
         // Spread items in the viewport, at most scrollStep apart.
         int space = (viewHeight - contentHeight) / (fn + 1);
         if (space > scrollStep) space = scrollStep;
         int y = space;
         for (int i = 0; i < fn; ++i) {
            w = (Widget)items.elementAt(i);
            w.top += y;
            y += space;
         }
         contentHeight += y;
      }

      // Show first item if we're going from 0 items to some items.
      if (focusableCount + trailingItems.size() == 0) focusIndex = -1;
      else if (focusIndex < 0) focusIndex = 0;
      else if (focusIndex >= focusableCount + trailingItems.size())
         // Show last item.
         focusIndex = (byte)(focusableCount + trailingItems.size() - 1);

      // Clamp the scroll offset to the content.
      if (scrollOffset > contentHeight - viewHeight)
         scrollOffset = (short)(contentHeight - viewHeight);
      // When the content fits, the limit above is negative, so the offset ends at 0.
      if (scrollOffset < 0) scrollOffset = 0;

      // Make sure focused element shows, probably none, and set its selected
      // flag.
      setFocusIndex(focusIndex);

      // Also re-selects the focused item, since both sizing loops cleared every selected flag.
      layoutValid = true;
   }

   // Move focus to item i, wrapping around, and scroll it into view.
   public final void setFocusIndex(int i) {
      // Uses the old focusIndex against the current focusableCount, so the old selection is
      // cleared before the index changes.
      Widget w = getFocusedItem();
      byte old = focusIndex;

      if (w != null) w.selected = false;

      int size = trailingItems.size();
      int fn = focusableCount + size;

      if (fn == 0) {
         focusIndex = -1;
         return;
      }
      else if (i >= fn) {
         // Wrapping past the end counts as moving down, so a tall first item shows its top.
         old = -1;
         focusIndex = 0;
      }
      else if (i < 0) {
         // Go to the trailing row if any, else to the last item.
         if (size > 0) focusIndex = focusableCount;
         else {
            // Counts as moving up, so a tall last item shows its bottom.
            old = (byte)fn;
            focusIndex = (byte)(fn - 1);
         }
      }
      else focusIndex = (byte)i;

      w = getFocusedItem();
      w.selected = true;

      // Only body items scroll.
      if (focusIndex >= focusableCount) return;

      short y = (short)(w.top - body.style.topInset);
      // Items taller than the viewport show their bottom when reached from below and their top
      // when reached from above; otherwise the view is kept inside the item.
      if (w.height > viewHeight) {
         if (focusIndex < old) scrollOffset = (short)(y + w.height - viewHeight);
         else if (focusIndex > old || scrollOffset < y) scrollOffset = (short)y;
         else if (scrollOffset > y + w.height - viewHeight)
            scrollOffset = (short)(y + w.height - viewHeight);

         return;
      }

      // Minimal scroll to show the whole item. With y 120, height 30, viewHeight 100 and offset
      // 20, the offset becomes 50.
      if (scrollOffset > y) scrollOffset = (short)y;
      else if (scrollOffset < y + w.height - viewHeight)
         scrollOffset = (short)(y + w.height - viewHeight);
   }

   // Keeps track of selection.
   public final boolean handleKey(int key) {
      // Key handling needs current counts and positions.
      layout();

      int fn = trailingItems.size() + focusableCount;
      
      switch (key) {
         case Canvas.UP:
            if (focusableCount == 0) {
               // With nothing focusable, UP and DOWN scroll the body 8 pixels per press.
               scrollOffset -= 8;
               if (scrollOffset < 0) scrollOffset = 0;
            }
            else if (focusIndex < focusableCount) {
               // Scroll through a tall focused item before moving focus up.
               Widget w = getFocusedItem();
               int y = w.top - body.style.topInset;

               // Inside a tall item, each press scrolls 8 pixels up to the item top; only the next
               // press moves focus. Moving up from index 0 passes -1, which goes to the trailing
               // row or the last item.
               if (scrollOffset > y) {
                  // Move in body and scroll, or not if already at top.
                  scrollOffset -= 8;
                  if (scrollOffset < y) scrollOffset = (short)y;
               }
               else setFocusIndex(focusIndex - 1);
            }
            else setFocusIndex(focusableCount - 1);
            // UP and DOWN always report the key as handled, even when nothing moved.
            return true;

         case Canvas.DOWN:
            if (focusableCount == 0) {
               if (contentHeight > viewHeight) {
                  scrollOffset += 8;
                  if (scrollOffset > contentHeight - viewHeight)
                     scrollOffset = (short)(contentHeight - viewHeight);
               }
            }
            else if (focusIndex < focusableCount) {
               // Test if we're still in the selected element.
               Widget w = getFocusedItem();
               int y = w.top - body.style.topInset;

               if (scrollOffset < y + w.height - viewHeight) {
                  // Move in body and scroll, or not if already at bottom.
                  scrollOffset += 8;
                  if (scrollOffset > y + w.height - viewHeight)
                     scrollOffset = (short)(y + w.height - viewHeight);
               }
               else setFocusIndex(focusIndex + 1);
            }
            else // Wrap around to the first item.
               setFocusIndex(fn);
            return true;

         case Canvas.RIGHT:
            // With a trailing row, fn - 1 is its last item, so RIGHT cycles within the row.
            // Without one, this wraps to index 0. Other list items ignore RIGHT.
            if (focusIndex == fn - 1)
               // From the last item, go to the first trailing item.
               setFocusIndex(focusableCount);
            else if (focusIndex >= focusableCount)
               // Next trailing item.
               setFocusIndex(focusIndex + 1);

            return true;

         case Canvas.LEFT:
            // Focus on the first trailing item wraps to the last trailing item, so LEFT also
            // cycles within the row.
            if (focusIndex == focusableCount)
               // From the first trailing item, go to the last item.
               setFocusIndex(fn - 1);
            else if (focusIndex > focusableCount)
               // Previous trailing item.
               setFocusIndex(focusIndex - 1);

            return true;
      }

      // Only the four arrow keys are consumed.
      return false;
   }

	/**
	 * Every pushBounds below is matched by one popClip, for the menu, footer, body and scroll
	 * track. Keep them paired when adding drawing.
	 */
	public final void paintContent(Graphics g) {
      // Need to let layout compute bounds.
      layout();

      // Clip to us.
      pushBounds(g);

      // Background.
      super.paintContent(g);

      if (header != null) header.render(g);

      if (prompt != null) prompt.render(g);

      int fn;
      if ((fn = trailingItems.size()) > 0) {
         footer.pushBounds(g);
         footer.paintContent(g);

         // Paint widgets back to front.
         for (--fn; fn >= 0; --fn) ((Widget)trailingItems.elementAt(fn)).render(g);

         popClip(g);
      }

      // Clip menu list to viewport.
      body.pushBounds(g);
      body.paintContent(g);

      // Clip to viewable area for smooth scrolling.
      g.clipRect(body.style.leftInset,
                 body.style.topInset,
                 body.width - body.style.leftInset - body.style.rightInset,
                 viewHeight);

      // Translate the graphics so we can draw w/o test scrolling offset.
      int y = -scrollOffset;
      // Shorter content is centred and scrollOffset is ignored. For viewHeight 100 and content 82,
      // y is 9.
      if (contentHeight < viewHeight)
         y = (viewHeight - contentHeight) / 2;
      g.translate(0, y);

      Widget w;
      int i = items.size();
      // Items are in top order, so walking back to front skips those below the view and stops at
      // the first one wholly above it.
      for (--i; i >= 0; --i) {
         w = (Widget)items.elementAt(i);

         int dy = w.top - body.style.topInset + y;
         if (dy >= viewHeight) continue;

         w.render(g);
         if (dy + w.height < 0) break;
      }

      // Back up translation.
      g.translate(0, -y);

      // If content larger than viewpor, draw scrollbar.
      if (contentHeight > viewHeight) {
         // Drawn in the 6-pixel column freed by the second sizing pass.
         scrollTrack.left = (short)(body.width - body.style.rightInset - 6);
         scrollTrack.top = (short)body.style.topInset;
         scrollTrack.height = viewHeight;
         scrollTrack.pushBounds(g);
         scrollTrack.paintContent(g);

         // Paint thumb and clip to it.
         int ht = scrollTrack.height - scrollTrack.style.topInset - scrollTrack.style.bottomInset;
         // Thumb length is proportional to the visible share. With viewHeight 100, track interior
         // 96 and content 300, it is 32 pixels, never under 10.
         scrollThumb.height = (short)(viewHeight * ht / contentHeight);
         // Clamp it.
         if (scrollThumb.height < 10) scrollThumb.height = 10;

         // Map scroll offset to position in extra space around thumb for proper
         // feedback.
         ht -= scrollThumb.height;
         // Offset 0 puts the thumb at the top inset and the largest offset at the bottom. The
         // division is safe because this branch needs contentHeight > viewHeight.
         scrollThumb.top = (short)(scrollTrack.style.topInset + (ht * scrollOffset) / (contentHeight - viewHeight));

         scrollThumb.render(g);
         // Pops the track clip; the next two pop the body and the menu.
         popClip(g);
      }

      // Done painting body, pop.
      popClip(g);

      // Done painting Menu, pop.
      popClip(g);
	}
}
