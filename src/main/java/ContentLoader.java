/*
 * Downloads content over HTTP on a worker thread, parses it into sections, pack items and cached
 * message slots, and keeps it in a record store so it survives restarts. Callers queue work with
 * startLoad, loadPpid, markCancelled or pauseLoading, which set state under this object's lock and
 * notify. run() takes a snapshot of the request, requires a successful licence.fetch(), reads the
 * reply into responseBuffer and parses it. It discards the result if a newer request or a pause
 * arrived in the meantime. responseBuffer is shared by incoming replies, the stored record 2 and
 * the PrintStream that serializes state, so loadSavedState and saveOutput first wait for the
 * worker to be idle.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final
class ContentLoader implements Runnable {
  /**
   * Contents of record 1, sized by the constructor; this class only loads and stores it and never
   * reads its bytes.
   */
  public static byte[] recordBytes;

  /**
   * Keywords handed to the parser through setKeywords; writeState and Section.write also take
   * attribute names from it by index.
   */
  public static final String[] fieldNames = {"dt", "ppid", "clr", "nm", "dsc", "val", "error",
                                             "gmid", "cat", "gmd", "ri", "rn", "rm"};
  /**
   * Matched by parseResponse: index 0 starts a pack, index 1 a message.
   */
  public static final String[] rootTags = {"pack", "message"};
  private static final int MAX_SLOTS = 4;
  private static final int MAX_SECTIONS = 1;
  private static final int MAX_ITEMS = 10;
  /**
   * Capacity of responseBuffer; readResponse cuts off longer replies at this many bytes.
   */
  private static final int MAX_ITEM_BUFFER = 7000;
  private static final int MAX_NAME_LENGTH = 20;

  /**
   * Worker states, read and written only while holding this object's lock; callers move the worker
   * to TASK_PENDING, PAUSE_PENDING or FINISHED, and run() moves it to BUSY and back to IDLE.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_TASK_PENDING = 1;
  private static final int STATE_BUSY = 2;
  private static final int STATE_PAUSE_PENDING = 3;
  private static final int STATE_FINISHED = 4;

  public RecordStore recordStore;

  public BufferOutputStream printSink;
  public PrintStream printer;

  public String baseUrl;
  public int state = STATE_IDLE;
  /**
   * When set, the next download uses the ls=1 query instead of a ppid/gmid range.
   */
  public boolean forceRefresh;
  /**
   * run() captures these when it leaves TASK_PENDING; changes made afterwards only count on a
   * later pass.
   */
  public int pendingPpid;
  public int pendingGmid;

  /**
   * Current source, either a network reply or the bundled default resource; readResponse closes it
   * and sets it back to null.
   */
  public DataInputStream input;
  public Connection connection;

  public StatusFetcher licence;

  /**
   * Most-recently-used ppids, with each one's gmid counter in gmids at the same index; -1 marks an
   * empty entry.
   */
  public int[] ppids = new int[MAX_SECTIONS];
  public int[] gmids = new int[MAX_SECTIONS];  // The next gmid to load for each ppid.

  // A cache of received messages; the most recently used one is moved to the end.
  public Slot[] slots = new Slot[MAX_SLOTS];
  /**
   * Each parsed message is read into this scratch slot before it is swapped into slots, so a
   * rejected message never overwrites a cached one.
   */
  public Slot spareSlot = new Slot();
  /**
   * -1 marks an unused entry; parseResponse ignores messages whose gmid is listed here.
   */
  public int[] recentGmids = new int[MAX_ITEMS]; // Recently used gmids, newest first.

  public Section[] sections = new Section[MAX_SECTIONS];
  /**
   * In parseResponse this counts pack entries, not Section objects.
   */
  public int sectionCount;

  // A set of fields representing a <pack> which has just been downloaded (either from the network or
  // local storage).
  public int[] itemIds = new int[MAX_ITEMS];
  public int[] itemNumbers = new int[MAX_ITEMS];
  public int[] nameLengths = new int[MAX_ITEMS];
  public int[] textLengths = new int[MAX_ITEMS];
  /**
   * Both arrays are MAX_NAME_LENGTH wide, so pack names and texts alike keep at most 20 bytes.
   */
  public byte[][] nameBytes = new byte[MAX_ITEMS][MAX_NAME_LENGTH];
  public byte[][] textBytes = new byte[MAX_ITEMS][MAX_NAME_LENGTH];
  /**
   * True after a pack/message reply and false after a section reply; run() uses it to decide which
   * count must be non-zero.
   */
  public boolean usesSections;

  /**
   * saveOutput stores all MAX_ITEM_BUFFER bytes of this buffer, not only the bytes it has just
   * written.
   */
  public byte[] responseBuffer = new byte[MAX_ITEM_BUFFER];
  public BufferInputStream responseStream = new BufferInputStream(responseBuffer);
  public DataInputStream responseReader = new DataInputStream(responseStream);
  public TokenReader parser = new TokenReader();

  public ProgressTracker progress;

  public
  ContentLoader(String baseUrl, int resourceBufferSize, MIDlet parent)
    throws IOException {
    int i;
    this.baseUrl = baseUrl;
    licence = new StatusFetcher(parent);
    recordBytes = new byte[resourceBufferSize];
    progress = new ProgressTracker();
    parser.setKeywords(fieldNames);
    for (i = MAX_SLOTS; --i >= 0;) slots[i] = new Slot();
    for (i = MAX_SECTIONS; --i >= 0;) sections[i] = new Section();
    resetSections();
    printSink = new BufferOutputStream(responseBuffer);
    printer = new PrintStream(printSink);
    try {
      // Record IDs start at 1, so a next ID of 1 or 2 means record 2 was never added; default.txt
      // is then parsed and stored, and record 1 is created from recordBytes if it is missing.
      recordStore = RecordStore.openRecordStore("wf", true);
      if (recordStore.getNextRecordID() <= 2) { // If this is the very first run...
        InputStream in = this.getClass().getResourceAsStream("/default.txt");
        input = new DataInputStream(in);
        readResponse();
        // parseRoot must run before saveOutput, because the printer overwrites responseBuffer from
        // offset 0, which holds the bytes the parser reads.
        parseRoot(parser);
        saveOutput();
      }
      else { // Already got something stored - show it
        // The worker has not started yet, so loadSavedState does not wait here.
        readRecordOne();
        loadSavedState();
      } // end else
    }
    catch (Exception e) {
      // Any failure closes the store before rethrowing, and exceptions other than IOException are
      // wrapped in one.
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        }
        catch (Exception f) {
        }
      }
      if (e instanceof IOException) throw (IOException) e;
      else throw new IOException(e.toString());
    } // end try/catch
    // The worker starts only after the initial load, so it never competes with the constructor for
    // responseBuffer.
    new Thread(this).start();
  }

  /**
   * Empties the cache: every slot is freed, and no ppid, section or recent gmid remains; the
   * counters in gmids are left unchanged.
   */
  public final
  void resetSections() {
    int i;
    clearSlots();
    sectionCount = 0;
    for (i = MAX_SECTIONS; --i >= 0;)   ppids[i] = -1;
    for (i = MAX_SECTIONS; --i >= 0;)   sections[i].id = -1;
    for (i = MAX_ITEMS; --i >= 0;) recentGmids[i] = -1;
  }

  /**
   * Sets FINISHED and wakes every waiter, so run() returns and pending loadSavedState or
   * saveOutput calls stop waiting; the store is then closed, and failures are ignored.
   */
  public final
  void stop() {
    try {
      synchronized (this) {
        state = STATE_FINISHED;
        notifyAll();
      }
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Copies record 1 into recordBytes from offset 0; record store errors surface as IOException.
   */
  public final
  void readRecordOne()
    throws IOException {
    try {
      recordStore.getRecord(1, recordBytes, 0);
    }
    catch (RecordStoreException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Writes all of recordBytes as record 1, adding it while the store is empty (next ID 1) and
   * overwriting it otherwise.
   */
  public final
  void saveRecord()
    throws IOException {
    if (recordBytes == null) return;
    try {
      if (recordStore.getNextRecordID() == 1) recordStore.addRecord(recordBytes, 0, recordBytes.length);
      else recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
    }
    catch (RecordStoreException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Replaces the in-memory state with record 2: the record's bytes are copied into responseBuffer,
   * the parser reads the first line, and readState parses the counters, the recent gmids and then
   * the body.
   */
  public final
  void loadSavedState()
    throws IOException {
    try {
      synchronized (this) {
        // Waits until the worker is idle; run() calls notifyAll at the top of every pass.
        while (state != STATE_IDLE && state != STATE_FINISHED) wait();
      }
      responseStream.setPosition(0);
      responseStream.setLength(recordStore.getRecord(2, responseBuffer, 0));
      parser.setInput(responseReader);
      parser.readLine(true);
      readState(parser);
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Serializes the current state into responseBuffer and stores it as record 2, after waiting, as
   * loadSavedState does, for the worker to release the buffer.
   */
  public final
  void saveOutput()
    throws IOException {
    try {
      synchronized (this) {
        while (state != STATE_IDLE && state != STATE_FINISHED) wait();
      }
      printSink.setCount(0);
      writeState(printer);
      // Record 2 can only be added once record 1 exists, so an empty store first gets record 1
      // from saveRecord.
      if (recordStore.getNextRecordID() < 2) {
        saveRecord();
      }
      // A next ID of 2 means record 2 has never been added; otherwise the record is overwritten.
      if (recordStore.getNextRecordID() == 2) {
        recordStore.addRecord(responseBuffer, 0, responseBuffer.length);
      }
      else {
        recordStore.setRecord(2, responseBuffer, 0, responseBuffer.length);
      }
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Returns the most recently stored cached message whose priority equals parentId, or null. The
   * slot moves to the end of slots and its gmid moves to the front of recentGmids. Its id becomes
   * -1, so parseResponse may refill it, but its fields stay readable until that happens.
   */
  public final
  Slot takeSlot(int parentId) {
    Slot slot;
    int i = MAX_SLOTS;
    while (--i >= 0) {
      slot = slots[i];
      if (slot.priority == parentId && slot.id != -1) {
        System.arraycopy(slots, i + 1, slots, i, MAX_SLOTS - i - 1);
        slots[MAX_SLOTS - 1] = slot;
        // Relocate this gmid in the recentGmids array (to the top)
        int j = MAX_ITEMS - 1;
        int k = MAX_ITEMS;
        while (--k >= 0)
          if (recentGmids[k] == slot.id || recentGmids[k] == -1) j = k;
        System.arraycopy(recentGmids, 0, recentGmids, 1, j);
        recentGmids[0] = slot.id;
        slot.id = -1;
        return slot;
      }
    }
    return null;
  }

  /**
   * Returns the item to show next for the first section that has an id, using that ppid's counter
   * from gmids, or 0 when no counter is found; returns null when every section is used up.
   */
  public final
  LayoutState findCurrentItem() {
    for (int i = 0; i < sections.length; ++i) {
      int sid = sections[i].id;
      if (sid == -1) continue; // No ppid assigned for this 'section'

      // Find the ppid, and corresponding 'next item' number, that matches the item just loaded.
      int nextGmidToDownload = 0; // If the ppid cannot be found in the internal array, start from 0.
      for (int j = MAX_SECTIONS; --j >= 0;)
        if (ppids[j] == sid) {
          nextGmidToDownload = gmids[j];
          break;
        }
      // A section is skipped when the counter is past its last item, and a counter below
      // firstValue is raised to it. For example, with firstValue 20 and itemCount 5, counter 22
      // gives items[2], counter 3 gives items[0], and counter 25 skips the section.
      if (nextGmidToDownload >= sections[i].firstValue + sections[i].itemCount)
        continue; // There are no more items to show for this 'section'
      if (nextGmidToDownload < sections[i].firstValue) nextGmidToDownload = sections[i].firstValue;
      return sections[i].items[nextGmidToDownload - sections[i].firstValue];
    }
    return null;
  }

  // Advances the gmid counter to account for the content now being shown.
  public final
  void advanceItem() {
    LayoutState content = findCurrentItem();
    // The next gmid becomes one past this item's.
    if (content != null) recordSection(content.section.id, content.gmid + 1);
  }

  /**
   * Rewinds the counter of the first section with an id to its firstValue, so its items are shown
   * again. If no section has an id, it reloads record 2; if that still gives none, it parses and
   * saves default.txt again. Errors in these fallbacks are ignored.
   */
  public final
  void refill() {
    boolean done = false;

    int i;
    for (i = 0; i < sections.length; ++i)
      if (sections[i].id != -1) {
        recordSection(sections[i].id, sections[i].firstValue);
        done = true;
        break;
      }
    if (!done) {
      try {
        loadSavedState();

        for (i = 0; i < sections.length; ++i)
          if (sections[i].id != -1) {
            recordSection(sections[i].id, sections[i].firstValue);
            done = true;
            break;
          }
      }
      catch (Exception e) {
      }
      if (!done) {
        try {
          InputStream in = this.getClass().getResourceAsStream("/default.txt");
          input = new DataInputStream(in);
          readResponse();
          parseRoot(parser);
          saveOutput();
        }
        catch (Exception e) {
        }
        for (i = 0; i < sections.length; ++i)
          if (sections[i].id != -1) {
            recordSection(sections[i].id, sections[i].firstValue);
          }
      }
    }
  }

  /**
   * Queues a download with forceRefresh set; run() then passes -1 to openConnection, which sends
   * the ls=1 query. Error and progress are reset first.
   */
  public final
  void markCancelled() {
    synchronized (this) {
      progress.setError(null);
      progress.setProgress(0);
      forceRefresh = true;
      state = STATE_TASK_PENDING;
      notifyAll();
    }
  }

  public final
  void loadPpid(int nextPpid) {
    // -1 means no ppid, so the ls=1 request is queued instead.
    if (nextPpid == -1) {
      markCancelled();
      return;
    }
    int gmid = 0; // If we do not find a running total for the ppid being loaded, it is likely the first time it is being loaded, so start from the beginning (gmid #0).
    int i = ppids.length;
    while (--i >= 0)
      if (ppids[i] == nextPpid) {
        gmid = gmids[i];
        break;
      }
    startLoad(nextPpid, gmid);
  }

  // Requests the items following the loaded ones of the first section that has any.
  public final
  void loadAnyPending() {
    for (int i = sections.length; --i >= 0;) {
      if (sections[i].id != -1 && sections[i].itemCount > 0) {
        // Requests the gmids right after the loaded ones; for example, firstValue 20 with 10 items
        // requests from gmid 30.
        startLoad(sections[i].id, sections[i].firstValue + sections[i].itemCount);
        return;
      }
    }
    markCancelled();
  }

  /**
   * Returns false when the worker is idle; otherwise it tells run() to discard the reply in flight
   * and go idle, and returns true.
   */
  public final
  boolean pauseLoading() {
    synchronized (this) {
      if (state == STATE_IDLE) return false;
      state = STATE_PAUSE_PENDING;
      notifyAll();
    }
    return true;
  }

  /**
   * Moves parentId and its counter value to the front of ppids and gmids. i becomes the lowest
   * index holding parentId or -1, or stays 0 when neither is found, and the entries before i shift
   * down one place. With MAX_SECTIONS at 1, this simply overwrites entry 0.
   */
  public final
  void recordSection(int parentId, int value)
  {
    int i = 0;
    int j = MAX_SECTIONS;
    while (--j >= 0)
      if (ppids[j] == parentId || ppids[j] == -1) i = j;
    System.arraycopy(ppids, 0, ppids, 1, i);
    System.arraycopy(gmids, 0, gmids, 1, i);

    ppids[0] = parentId;
    gmids[0] = value;
  }

  public final
  void clearSlots() {
    int i = MAX_SLOTS;
    while (--i >= 0) slots[i].id = -1;
  }


  /**
   * Parses a reply made of pack and message lines while getMatch() returns 0, using rootTags to
   * tell them apart. Packs fill the item arrays and messages go into slots. All slots are freed
   * first, so only this reply's messages stay cached. A reply with no pack throws IOException even
   * when it carried messages.
   */
  public final
  void parseResponse(TokenReader parser) throws IOException {
    usesSections = true;
    Slot slot;
    sectionCount = 0;
    clearSlots();
    int mch;
    while ((mch = parser.getMatch()) == 0) {
      switch (parser.matchWord(rootTags)) {
        case 0: // pack
          // Packs beyond MAX_ITEMS are ignored, but their line is still consumed by the readLine
          // below.
          if (sectionCount >= MAX_ITEMS) break;
          do {
            mch = parser.getMatch();
            // Matches 1 to 4 fill the parallel arrays at the current pack index, and other
            // attributes on the line are skipped.
            switch (mch) {
              case 1:
                itemIds[sectionCount] = parser.parseDecimal();
                break;
              case 2:
                itemNumbers[sectionCount] = parser.parseHex();
                break;
              case 3:
                // Values are truncated: a 30-byte value keeps its first 20 bytes.
                int nl = parser.valueLength;
                if (nl > MAX_NAME_LENGTH) nl = MAX_NAME_LENGTH;
                nameLengths[sectionCount] = nl;
                System.arraycopy(parser.wordBuffer, 0, nameBytes[sectionCount], 0, nl);
                break;
              case 4:
                int tl = parser.valueLength;
                if (tl > MAX_NAME_LENGTH) tl = MAX_NAME_LENGTH;
                textLengths[sectionCount] = tl;
                System.arraycopy(parser.wordBuffer, 0, textBytes[sectionCount], 0, tl);
                break;
            } // end switch
          }
          while (parser.readLine(false));
          ++sectionCount;
          break;
        case 1: // message
          spareSlot.readFrom(parser);
          int gmid = spareSlot.id;
          // A gmid listed in recentGmids has already been handed out by takeSlot, so the message
          // is dropped.
          int i = MAX_ITEMS;
          while (--i >= 0)
            if (recentGmids[i] == gmid) break;
          // Put that gmid in the appropriate slot, if not already present.
          if (i != -1) break;
          // The first slot that holds the same gmid or is free receives spareSlot, and the
          // displaced slot is cleared and becomes the new spare. When every slot holds another
          // gmid, the message is dropped.
          i = -1;
          while (++i < MAX_SLOTS)
            if (slots[i].id == gmid || slots[i].id == -1) {
              // Either there's an item with the same gmid in this slot already, or we have crossed in to a 'secondary' slot and found an empty one.
              slot = slots[i];
              slots[i] = spareSlot;
              spareSlot = slot;
              slot.id = -1;
              break;
            }
          break;
      } // end switch
      parser.readLine(true);
    } // end while
    if (sectionCount == 0) throw new IOException();
  }

  /**
   * Parses one section's lines into sections[0]; a section with no items is an error.
   */
  public final
  void parseSection(TokenReader parser) throws IOException {
    usesSections = false;

    sections[0].parse(parser);
    if (sections[0].itemCount == 0) throw new IOException();
  }

  /**
   * Clears the counts first, so a failed or empty parse leaves nothing that looks valid. It then
   * skips lines until one matches 0 (a pack/message reply) or 1 (a section reply) and passes
   * control to the matching parser. If input ends first, it returns without error, and callers
   * detect this from the cleared counts.
   */
  public final
  void parseRoot(TokenReader parser) throws IOException {
    sectionCount = 0;
    sections[0].itemCount = 0;
    sections[0].id = -1;
    while (true) {
      switch (parser.getMatch()) {
        case 0:
          parseResponse(parser);
          return;
        case 1:
          parseSection(parser);
          return;
      }
      if (!parser.readLine(true)) return;
    }
  }

  /**
   * Reads fields in the order writeState prints them: a ppid and a gmid counter per section, then
   * MAX_ITEMS recent gmids, then the body through parseRoot.
   */
  public final
  void readState(TokenReader parser)
    throws IOException {
    for (int i = 0; i < MAX_SECTIONS; ++i) {
      ppids[i] = parser.parseDecimal();
      parser.readLine(false);
      gmids[i] = parser.parseDecimal();
      parser.readLine(true);
    }
    for (int i = 0; i < MAX_ITEMS; ++i) {
      recentGmids[i] = parser.parseDecimal();
      parser.readLine(true);
    }
    parseRoot(parser);
  }

  /**
   * Prints the counters and recent gmids as attributes named by fieldNames 10, 11 and 12, ends
   * that line, then prints each section, and flushes before the caller stores the buffer.
   */
  public final
  void writeState(PrintStream out)
    throws IOException {
    for (int i = 0; i < MAX_SECTIONS; ++i) {
      TokenReader.printHexAttr(out, fieldNames[10], ppids[i]); // RI
      TokenReader.printHexAttr(out, fieldNames[11], gmids[i]); // RN
    }
    for (int i = 0; i < MAX_ITEMS; ++i) {
      TokenReader.printHexAttr(out, fieldNames[12], recentGmids[i]); // RM
    }
    out.println();
    for (int i = 0; i < MAX_SECTIONS; ++i) {
      sections[i].write(out);
    }
    out.flush();
  }

  /**
   * Queues a download of ppid starting at gmid. If run() is in the middle of a download, the
   * TASK_PENDING state makes it discard that reply and start over with these values.
   */
  public final
  void startLoad(int ppid, int gmid) {
    synchronized (this) {
      progress.setError(null);
      progress.setProgress(0);
      forceRefresh = false;
      pendingPpid = ppid;
      pendingGmid = gmid;
      state = STATE_TASK_PENDING;
      notifyAll();
    }
  }

  /**
   * Opens an HTTP POST to baseUrl with the request in the query string: ls=1 for a negative id,
   * otherwise ppid, gmid and gmnb set to MAX_ITEMS, for example ppid=4&gmid=30&gmnb=10. The third
   * argument to Connector.open requests timeout exceptions.
   */
  public final
  void openConnection(int id, int value) throws IOException {
    String s;
    if (id < 0)
      s = baseUrl + "?ls=1";
    else
      s = baseUrl + "?ppid=" + id +
            "&gmid=" + value +
            "&gmnb=" + MAX_ITEMS;
    connection = Connector.open(s, Connector.READ, true);
    HttpConnection hc;
    hc = (HttpConnection) connection;
    hc.setRequestMethod(HttpConnection.POST);
    input = hc.openDataInputStream();
  }

  /**
   * Reads the current source into responseBuffer and points the parser at the first line; the
   * stream and connection are closed and cleared even when reading fails.
   */
  public final
  void readResponse() throws IOException {
    try {
      progress.setProgress(35);
      int read;
      int total = 0;
      // Stops at end of stream, or when the buffer is full because a zero-length read returns 0.
      // Progress rises from 35 to 85 in proportion to the bytes read; for example, 3500 bytes
      // gives 35 + 25 = 60.
      while ((read = input.read(responseBuffer, total, MAX_ITEM_BUFFER - total)) > 0) {
        total += read;
        progress.setProgress(35 + (total * 50) / MAX_ITEM_BUFFER);
      }
      progress.setProgress(85);

      responseStream.setPosition(0);
      responseStream.setLength(total);
      parser.setInput(responseReader);
      parser.readLine(true);
    }
    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException e) {
        }
        input = null;
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (IOException e) {
        }
        connection = null;
      }
    }
  }

  /**
   * Worker loop: each pass wakes the waiters, then idles, exits or takes the queued request. The
   * download runs outside the lock so callers can queue, pause or stop during it. The state is
   * checked again afterwards, so a reply overtaken by a newer request or a pause is discarded.
   */
  public final
  void run() {
    while (true) {
      boolean clear;
      int ppid;
      int gmid;
      synchronized (this) {
        notifyAll();
        switch (state) {
          case STATE_IDLE:
          case STATE_PAUSE_PENDING:
            state = STATE_IDLE;
            try {
              wait();
            }
            catch (Exception e) {
            }
            continue;
          case STATE_FINISHED:
            return;
          default:
            state = STATE_BUSY;
            clear = forceRefresh;
            ppid = pendingPpid;
            gmid = pendingGmid;
            break;
        } // end switch
      }
      download: {
        try {
          licence.fetch();
          // The download continues only when the licence fetch succeeds; otherwise the fetch
          // result becomes the error message.
          if (!licence.isSuccess()) throw new IllegalStateException(licence.getResult());
          progress.setProgress(25);
          openConnection(clear ? -1 : ppid, gmid);
          readResponse();
        }
        catch (Throwable e) {
          synchronized (this) {
            // On failure, a newer request restarts the loop, a running request reports the error,
            // and a pause goes idle silently; after stop() the thread returns.
            switch (state) {
              case STATE_TASK_PENDING:
                continue;
              case STATE_BUSY:
                state = STATE_IDLE;
                progress.setError(e);
                continue;
              case STATE_PAUSE_PENDING:
                state = STATE_IDLE;
                continue;
              case STATE_FINISHED:
                break;
              default:
                break download;
            }
          }
          return;
        }
      }
      // Parsing runs under the lock, so loadSavedState and saveOutput cannot reuse responseBuffer
      // at the same time.
      synchronized (this) {
        switch (state) {
          case STATE_TASK_PENDING:
            continue;
          case STATE_PAUSE_PENDING:
            state = STATE_IDLE;
            continue;
          case STATE_FINISHED:
            break;
          default:
            try {
              parseRoot(parser);
              // A reply with no packs, or with no usable section, is treated as a server error.
              if ((usesSections && sectionCount == 0) ||
                  (!usesSections && (sections[0].id == -1 || sections[0].itemCount == 0))) {
                throw new IOException("Server Error");
              }
              state = STATE_IDLE;
              progress.setProgress(100);
            }
            catch (Throwable e) {
              // The response could not be used; fall back to the locally saved content.
              state = STATE_IDLE;
              try {
                loadSavedState();
              }
              catch (Exception f) {
              }
              progress.setError(e);
            }
            continue;
        } // end switch
      }
      return;
    } // end while
  }
}
