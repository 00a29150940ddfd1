/*
 * Loads the images, strings and MIDI players listed in the /resources.txt resource, and plays one
 * player at a time. openResources reads two buffer sizes and must be called first. loadImages,
 * loadStrings and loadPlayers each read a count and its entries from the same stream, so they must
 * be called in the order their sections appear; closeResources releases the stream and buffers.
 * Results go into static arrays. play stops a running track and leaves the new index in
 * pendingIndex, and PlayerHandler starts it once the stop is reported.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final
class MediaLoader {
  /**
   * buffer holds resource names, and scratch holds string text and MIDI data; both are sized from
   * the first two numbers in the file.
   */
  private InputStream source;
  private byte[] buffer, scratch;

  /**
   * Parses an unsigned decimal token: bytes of value 32 or less are skipped before the token and
   * end it, so "  42\n" gives 42.
   */
  private
  int readInt()
    throws IOException {
    byte d;
    int r = 0;
    while ((d = (byte) source.read()) <= 32);

    while (d > 32) {
      r = r * 10 + d - '0';
      d = (byte) source.read();
    }
    return r;
  }

  /**
   * Reads one whitespace-delimited token and puts '/' in front of it, so title.png becomes the
   * resource path /title.png; buffer must hold the name plus one byte.
   */
  private
  String readName()
    throws IOException {
    buffer[0] = '/';
    do {
      buffer[1] = (byte) source.read();
    }
    while (buffer[1] <= 32);
    int len = 1;
    while (buffer[len] > 32) buffer[++len] = (byte) source.read();
    return new String(buffer, 0, len);
  }

  public final
  void openResources()
    throws IOException {
    source = "/resources.txt".getClass().getResourceAsStream("/resources.txt");
    buffer = new byte[readInt()];
    scratch = new byte[readInt()];
  }

  public final
  void closeResources() {
    if (source != null) {
      try {
        source.close();
      }
      catch (Throwable e) {
      }
      source = null;
    }
    buffer = null;
    scratch = null;
  }

  /**
   * Reads a count and then that many names, filling images in order.
   */
  public final
  void loadImages()
    throws IOException {
    int count = readInt();
    MediaLoader.images = new Image[count];

    // An image that fails to load is left null; the names after it are still read.
    for (int i = 0; i < count; ++i) {
      try {
        String resource = readName();
        images[i] = Image.createImage(resource);
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Reads count strings, each ending in '~', through scratch used as a window. The window is
   * refilled to one byte short of full, leading whitespace is skipped and trailing whitespace
   * trimmed, and the unread rest is shifted to the front for the next string. A string that does
   * not fit in the window throws IOException.
   */
  public final
  void loadStrings()
    throws IOException {
    int count = readInt();
    MediaLoader.strings = new byte[count][];
    int filled = 0;
    boolean eof = false;
    for (int i = 0; i < count; ++i) {
      while (true) {
        while (filled < scratch.length - 1 && !eof) {
          int read = source.read(scratch, filled, scratch.length - filled - 1);
          // At end of stream a '~' is appended, so the last string ends even when the file has no
          // terminator.
          if (read <= 0) {
            eof = true;
            scratch[filled++] = '~';
          }
          else
            filled += read;
        }
        int left = 0;
        while (scratch[left] <= ' ') {
          if (++left >= filled) throw new IOException();
        }
        int right = left;
        while (scratch[right] != '~') {
          if (++right >= filled) throw new IOException();
        }
        int extent = right;
        while (extent > left && scratch[extent - 1] <= 32) --extent;
        // The first string gets a space and the MIDlet-Version property appended after its text,
        // with each char narrowed to one byte; for example, 5 bytes of text and a 3-char version
        // give a 9-byte entry.
        if (i == 0) {
          String version = wof2005.instance.getAppProperty("MIDlet-Version");
          if (version != null) {
            String prefix = " " + version;
            strings[i] = new byte[extent - left + prefix.length()];
            for (int c = 0; c < prefix.length(); ++c)
              strings[i][extent - left + c] = (byte) prefix.charAt(c);
          }
          else {
            strings[i] = new byte[extent - left];
          }
        }
        else {
          strings[i] = new byte[extent - left];
        }
        System.arraycopy(scratch, left, strings[i], 0, extent - left);
        // Removes the consumed string and its '~'; for example, filled 50 and right 12 leave 37
        // bytes at the front.
        System.arraycopy(scratch, right + 1, scratch, 0, filled - right - 1);
        filled -= right + 1;
        break;
      }
    }
  }

  public static
  Image[] images;
  public static byte[][] strings;

  /////////SOUND CODE BELOW
  public static Player[] players;

  /**
   * Creates one realized MIDI player per listed name, all sharing one PlayerHandler. Each file is
   * kept as a ByteArrayInputStream so startPlayer can reset and replay it. Files longer than
   * scratch are cut off, and a missing resource or a failed player leaves that entry null.
   */
  public final
  void loadPlayers()
    throws IOException {
    int count = readInt();
    MediaLoader.players = new Player[count];
    currentIndex = pendingIndex = -1;
    streams = new InputStream[count];
    PlayerHandler m = new PlayerHandler();

    for (int i = 0; i < count; ++i) {
      String resource = readName();
      InputStream in = this.getClass().getResourceAsStream(resource);
      if (in == null) continue;
      try {
        // Do two things at once here: read the midi sequence for reuse, and create a player for it.
        int position = 0;
        for (int c; (c = in.read(scratch, position, scratch.length - position)) > 0; )
          position += c;
        byte[] midi = new byte[position];
        System.arraycopy(scratch, 0, midi, 0, position);
        streams[i] = new ByteArrayInputStream(midi);
        Player p = Manager.createPlayer(streams[i], "audio/midi");
        if (p != null) {
          p.realize();
          players[i] = p;
          p.addPlayerListener(m);
        }
      }
      catch (Exception e) {
      }
      finally {
        in.close();
      }
    }
  }

  public static
  InputStream[] streams;
  public static int currentIndex, pendingIndex;

  /**
   * Rewinds the stream and the media time, prefetches if needed, sets full volume with mute off,
   * and starts; a failed rewind or prefetch is ignored and start() is still attempted.
   */
  private static
  void startPlayer(int index)
    throws Exception {
    currentIndex = index;
    pendingIndex = -1;
    Player p = players[index];
    streams[index].reset();
    try {
      p.setMediaTime(0);
    }
    catch (Exception e) {
    }
    if (p.getState() != Player.PREFETCHED) {
      try {
        p.prefetch();
      }
      catch (Exception e) {
      }
    }
    VolumeControl vc;
    if ((vc = (VolumeControl) p.getControl("VolumeControl")) != null) {
      vc.setLevel(100);
      vc.setMute(false);
    }
    p.start();
  }

  /**
   * If the current track is playing, the request is only stored in pendingIndex and that track is
   * stopped, and PlayerHandler starts the new one when the stop is reported. Any failure drops the
   * queued request.
   */
  public final static
  void play(int index) {
    if (players == null) return;
    if (players[index] == null) return;
    try {
      Player p = null;

      if (currentIndex >= 0 && (p = players[currentIndex]).getState() == Player.STARTED) {
        pendingIndex = index;
        p.stop();
      }
      else {
        startPlayer(index);
      }
    }
    catch (Exception e) {
      pendingIndex = -1;
    }
  }

  /**
   * Stops a playing track, rewinds it and remembers its index in queuedIndex, so playQueued can
   * restart it from the beginning.
   */
  public static final
  void stopPlayer() {
    try {
      if (currentIndex >= 0 &&
            players[currentIndex] != null &&
            players[currentIndex].getState() == Player.STARTED) {
        queuedIndex = currentIndex;
        players[currentIndex].stop();
        players[currentIndex].setMediaTime(0);
      }
    }
    catch (Exception e) {
    }
  }

  public static
  int queuedIndex = -1;

  /**
   * Replays the track stopPlayer remembered, once.
   */
  public static final
  void playQueued() {
    if (queuedIndex != -1)
      play(queuedIndex);
    queuedIndex = -1;
  }

  /**
   * Clearing pendingIndex keeps PlayerHandler from starting another track when this stop is
   * reported.
   */
  public static final
  void stopCurrent() {
    try {
      if (currentIndex >= 0 && players[currentIndex] != null) players[currentIndex].stop();
      players[currentIndex].setMediaTime(0);
    }
    catch (Exception e) {
    }
    pendingIndex = -1;
  }

  /**
   * Starts index at once, without the queueing that play does; PlayerHandler uses it.
   */
  public static final
  void playNow(int index)
    throws Exception {
    startPlayer(index);
  }

}
