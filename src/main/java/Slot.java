/*
 * Holds one message read from a single line, with defaults for any attributes the line lacks.
 */
import java.io.IOException;

public final
class Slot {

  public int id = -1;
  /**
   * takeSlot compares this with parentId.
   */
  public int priority;
  public int maxValue;
  public byte[] nameBytes = new byte[20];
  public int nameLength;
  public byte[] textBytes = new byte[200];
  public int textLength;

  public final
  void readFrom(TokenReader p)
    throws IOException {
    // Defaults are id -1 (no message), maxValue 255 and priority 1. Matches 1 to 5 then set id,
    // maxValue (hex), the name (up to 20 bytes), the text (up to 200 bytes) and priority.
    textLength = nameLength = 0;
    id = -1;
    maxValue = 255;
    priority = 1;

    do {
      switch (p.getMatch()) {
        case 1:
          id = p.parseDecimal();
          break;
        case 2:
          maxValue = p.parseHex();
          break;
        case 3:
          int nl = p.valueLength;
          if (nl > nameBytes.length) nl = nameBytes.length;
          nameLength = nl;
          System.arraycopy(p.wordBuffer, 0, nameBytes, 0, nl);
          break;
        case 4:
          int tl = p.valueLength;
          if (tl > textBytes.length) tl = textBytes.length;
          textLength = tl;
          System.arraycopy(p.wordBuffer, 0, textBytes, 0, tl);
          break;
        case 5:
          priority = p.parseDecimal();
      }
    }
    while (p.readLine(false));
  }
}
