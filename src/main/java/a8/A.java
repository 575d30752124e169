/*
 * Closeable contract pairing a Buffer-and-count method with an okio Timeout accessor.
 */
package a8;

import java.io.Closeable;
import java.io.IOException;
import okio.Buffer;
import okio.Timeout;

public interface A extends Closeable {
   long G(Buffer buffer, long byteCount);

   Timeout b();

   @Override
   void close() throws IOException;
}
