/*
 * Holds four SerialKey cells, each built with a back-reference to this state. readFrom fills them
 * in order from one TokenReader, and print writes them in the same order between two blank lines.
 */
import java.io.IOException;
import java.io.PrintStream;

public final class LayoutState {
   public Section section;
   public int gmid;

   public SerialKey[] cells = new SerialKey[4];

   public LayoutState() {
      for (byte i = 0; i < 4; ++i)
         cells[i] = new SerialKey(this, i);
   }

   public final void readFrom(TokenReader reader) throws IOException {
      for (int i = 0; i < 4; ++i) cells[i].read(reader);
   }

   public final void print(PrintStream out) throws IOException {
      out.println();
      for (int i = 0; i < 4; ++i) cells[i].print(out);
      out.println();
   }
}
