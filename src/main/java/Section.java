/*
 * Holds one parsed section and prints it back out. parse reads consecutive lines that share one
 * ppid and numbers their items from the first line's gmid. write prints ppid and gmid before each
 * item's own output, and data with the first item only.
 */
import java.io.IOException;
import java.io.PrintStream;

/**
 * Consecutive items of one ppid starting at gmid firstValue, up to 10; each item refers back to
 * this section.
 */
public final
class Section {
  public int id;
  public LayoutState[] items = new LayoutState[10];
  public int firstValue;
  /**
   * Number of filled entries in items, at most 10.
   */
  public byte itemCount;
  /**
   * data has room for 200 bytes, but dataLength is a byte, so at most 127 are kept.
   */
  public byte dataLength;
  public byte[] data;

  public Section() {
    int i;
    for (i = 10; --i >= 0;) {
      items[i] = new LayoutState();
      items[i].section = this;
    }
    data = new byte[200];
    reset();
  }

  public final
  void reset() {
    id = -1;
    firstValue = -1;
    itemCount = 0;
    dataLength = 0;
  }

  public final
  void parse(TokenReader p)
    throws IOException {
    int mch;
    reset();
    int index = 0;
    int itemId;
    while ((mch = p.getMatch()) == 1) {
      if (itemCount >= items.length) break;
      itemId = p.parseDecimal();
      // The first line sets id and firstValue; a line with a different ppid ends the section and
      // is left for the caller.
      if (id < 0) {
        id = itemId;
        p.readLine(false);
        index = firstValue = p.parseDecimal();
      }
      else if (id != itemId) break;
      else p.readLine(false);
      // An optional further attribute is copied into data, and each line's value replaces the
      // previous one.
      if (p.readLine(false)) {
        int dl = p.valueLength;
        if (dl > data.length) dl = data.length;
        if (dl > Byte.MAX_VALUE) dl = Byte.MAX_VALUE;
        if (dl < 0) dl = 0;
        dataLength = (byte) dl;
        System.arraycopy(p.wordBuffer, 0, data, 0, dataLength);
      }
      p.readLine(true);
      // Gmids are assigned consecutively from firstValue, so firstValue 30 gives 30, 31, 32; later
      // lines' own gmid values are skipped.
      items[itemCount].gmid = index++;
      items[itemCount].readFrom(p);
      ++itemCount;
    } // end while
  }

  public final
  void write(PrintStream out)
    throws IOException {
    for (int j = 0; j < itemCount; ++j) {
      TokenReader.printHexAttr(out, ContentLoader.fieldNames[1], id); // PPID
      TokenReader.printHexAttr(out, ContentLoader.fieldNames[7], firstValue + j); // GMID
      if (j == 0 && dataLength > 0)
        TokenReader.printByteAttr(out, ContentLoader.fieldNames[4], data, dataLength);
      out.println();
      items[j].print(out);
    }
    out.println();
  }
}
