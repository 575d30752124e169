package a8;

import java.io.Closeable;
import java.io.Flushable;

/**
 * close and flush narrow the inherited signatures: they declare no IOException.
 */
public interface y extends Closeable, Flushable {
   B b();

   @Override
   void close();

   @Override
   void flush();

   void s(d_2 buffer, long byteCount);
}
