/*
 * Writable channel contract extending y; every method except flush and getBuffer returns an e_2,
 * so write calls can be chained.
 */
package a8;

import java.nio.channels.WritableByteChannel;
import okio.Buffer;
import okio.ByteString;

public interface e_2 extends y, WritableByteChannel {
   e_2 C(byte[] bytes);

   e_2 E(ByteString value);

   e_2 d();

   e_2 f(int value);

   @Override
   void flush();

   e_2 g(int value);

   Buffer getBuffer();

   e_2 j(int value);

   e_2 m();

   e_2 r(String string);

   e_2 t(byte[] bytes, int offset, int count);

   e_2 u(long value);
}
