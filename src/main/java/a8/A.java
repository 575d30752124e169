package a8;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closeable, so callers must close it when done.
 */
public interface A extends Closeable {
   /**
    * Takes a buffer and a byte count and returns a long.
    */
   long G(d_2 buffer, long byteCount);

   B b();

   @Override
   void close() throws IOException;
}
