import javax.microedition.lcdui.Graphics;

public final class RatingBar extends Widget {
   // Rating in half stars, 0 to 10, or -1 for none.
   public byte level;

   /**
    * levelFor counts the thresholds at or below the rating: 0 gives 0, 1 gives 1, 2501 gives 2,
    * 30000 gives 5, and 70001 or more gives 10.
    */
   public static final int[] thresholds = {1, 2501, 5001, 10001, 20001,
      30001, 40001, 50001, 60001, 70001};

   // Get the level, in half stars, for a rating.
   public static final byte levelFor(int rating) {
      int i;
      for (i = thresholds.length; --i >= 0; )
         if (rating >= thresholds[i]) break;

      return (byte)(i + 1);
   }

   public RatingBar() {
      super(BorderStyle.EMPTY);
      level = -1;
   }

   public final void setLevel(byte rating) {
      level = rating;
      // Just fit the star height.
      height = (short)(7 + MediaLoader.images[25].getHeight());
   }

   public final void setLengthAndClear(int len) {
      level = -1;
      height = (short)len;
   }

   public final void paintContent(Graphics g) {
      if (level == -1) return;

      // 1 pixel between star images.
      int size = MediaLoader.images[25].getWidth() + 1;

      // Center in drawing width.
      int x = (width - 5 * size + 1) >> 1;

      // Each star covers two levels: empty, half or full.
      int i = 0;
      // i advances by two per star. Level 5 draws image 25 for stars one and two, 24 for star
      // three, and 23 for the last two.
      for (int n = 0; n < 5; ++n) {
         int j = 25;

         if (level <= i++) {
            j = 23;
            ++i;
         }
         else if (level <= i++) j = 24;

         g.drawImage(MediaLoader.images[j],
                     x,
                     0,
                     Graphics.TOP | Graphics.LEFT);
         x += size;
      }
   }
}
