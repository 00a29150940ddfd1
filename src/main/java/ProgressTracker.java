/**
 * Tracks a count toward a total, tells each registered listener about every change, and wakes any
 * thread waiting on the tracker's monitor. As a listener itself, onProgress recomputes progress as
 * a weighted average of its dependency trackers, each rescaled from its own total to this one. A
 * stored error freezes the tracker: setProgress and onProgress do nothing and getProgress rethrows
 * the error, until setError(null) clears it. Every change to the fields runs under the tracker's
 * own lock.
 */
public final class ProgressTracker implements ProgressListener {
   private int total;
   private int progress;
   private Throwable error;

   private ProgressTracker[] dependencies;
   private int[] weights;

   private ProgressListener[] listeners;

   public ProgressTracker(int n) {
      total = n;
   }

   public ProgressTracker() {
      this(100);
   }

   // Re-aggregate progression.
   public final void onProgress(ProgressTracker status) {
      synchronized (this) {
         if (error != null || dependencies == null) return;

         try {
            int value = 0;
            int weight = 0;

            for (int i = dependencies.length; --i >= 0; )
               if (dependencies[i] != null) {
                  weight += weights[i];
                  // With total 100, one dependency at 30 of 60 with weight 2 adds 2*30*100*100/60
                  // = 10000, and the weight sum of 2 gives 10000/200 = 50.
                  value += weights[i] * dependencies[i].getProgress() * total * 100 /
                     dependencies[i].total;
               }

            if (weight > 0)
               setProgress((value / (weight * 100)));
            else
               setProgress(++progress - 1);
         }
         catch (Throwable x) {
            setError(x);
         }
      }
   }

   public final void addListener(ProgressListener l) {
      synchronized (this) {
         if (listeners != null) {
            int i = -1;

            for (int j = listeners.length; --j >= 0; ) {
               if (listeners[j] == l) return;
               // The scan runs downward, so i ends on the lowest free slot, which is reused before
               // the array grows.
               if (listeners[j] == null) i = j;
            }

            // Alloc new.
            if (i < 0) {
               ProgressListener[] array = new ProgressListener[(i = listeners.length) + 1];
               System.arraycopy(listeners, 0, array, 0, i);
               listeners = array;
            }

            listeners[i] = l;
         }
         else
            listeners = new ProgressListener[]{l};
      }
   }

   public final int getProgress() throws Throwable {
      if (error != null) throw error;
      return progress;
   }

   public final int getPercent() throws Throwable {
      return getProgress() * 100 / total;
   }

   private void notifyListeners() {
      synchronized (this) {
         if (listeners != null)
            for (int i = listeners.length; --i >= 0; )
               if (listeners[i] != null) listeners[i].onProgress(this);

         notifyAll();
      }
   }

   public final void setProgress(int n) {
      synchronized (this) {
         if (error != null) return;

         if (n != progress) {
            progress = n;
            notifyListeners();
         }
      }
   }

   public final void setError(Throwable x) {
      synchronized (this) {
         // Acts only when switching between no error and an error, so a second error or a repeated
         // clear is ignored.
         if ((error == null) ^ (x == null)) {
            error = x;
            progress = 0;
            // After a clear, progress is rebuilt from the dependencies before listeners hear of
            // it.
            if (x == null) onProgress(null);

            notifyListeners();
         }
      }
   }
}
