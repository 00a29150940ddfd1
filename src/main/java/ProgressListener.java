/**
 * Receives the tracker on each progress change and when an error is set or cleared.
 */
public interface ProgressListener {
   // Same method used to notify listeners of completion or error.
   public void onProgress(ProgressTracker status);
}
