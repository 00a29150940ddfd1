/*
 * Writes into a caller-supplied array; setCount moves the end where the next write lands.
 */
import java.io.ByteArrayOutputStream;

public final class BufferOutputStream extends ByteArrayOutputStream {
   public BufferOutputStream(byte[] buf) {
      super(0);
      this.buf = buf;
   }

   public final void setCount(int size) {
      count = size;
   }
}
