/*
 * Closeable, Flushable contract whose close and flush drop IOException, plus Timeout and
 * Buffer-count methods.
 */
package a8;

import java.io.Closeable;
import java.io.Flushable;
import okio.Buffer;
import okio.Timeout;

public interface y extends Closeable, Flushable {
   Timeout b();

   @Override
   void close();

   @Override
   void flush();

   void s(Buffer buffer, long byteCount);
}
