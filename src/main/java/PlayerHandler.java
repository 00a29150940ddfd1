/*
 * Chains playback for MediaLoader: when the current player stops, ends or loses its device while a
 * track is queued, the queued track starts.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final
class PlayerHandler implements PlayerListener {
  public final
  void playerUpdate(Player p, String e, Object d) {
    try {
      if (MediaLoader.currentIndex >= 0 &&
            p == MediaLoader.players[MediaLoader.currentIndex] &&
            (e == PlayerListener.DEVICE_UNAVAILABLE ||
               e == PlayerListener.STOPPED ||
               e == PlayerListener.END_OF_MEDIA) &&
            MediaLoader.pendingIndex >= 0) {
        // Start the track queued by play(), releasing this player if it is a different one.
        if (MediaLoader.pendingIndex != MediaLoader.currentIndex) p.deallocate();
        MediaLoader.playNow(MediaLoader.pendingIndex);
      }
    }
    catch (Exception ce) {
      // A failed start drops the queued request.
      MediaLoader.pendingIndex = -1;
    }
  }
}
