/*
 * Reads from a caller-held byte array whose read position and end setPosition and setLength move
 * directly.
 */
import java.io.ByteArrayInputStream;

public final class BufferInputStream extends ByteArrayInputStream {
   public BufferInputStream(byte[] buf) {
      super(buf);

      // Keep reference.
      this.buf = buf;
   }

   public final void setPosition(int position) {
      pos = position;
   }

   public final void setLength(int len) {
      count = len;
   }
}
