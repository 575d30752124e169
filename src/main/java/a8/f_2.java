/*
 * Readable channel contract extending A, with typed reads of bytes, shorts, ints, longs, byte
 * arrays, ByteStrings and Strings, plus getBuffer; most reads declare EOFException for input that
 * ends too early.
 */
package a8;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import okio.Buffer;
import okio.ByteString;

public interface f_2 extends A, ReadableByteChannel {
   byte[] B(long byteCount) throws EOFException;

   void H(long byteCount) throws EOFException;

   long K() throws EOFException;

   ByteString c(long byteCount) throws EOFException;

   Buffer getBuffer();

   boolean i();

   void k(Buffer buffer, long byteCount) throws EOFException;

   String p(long byteCount) throws EOFException;

   byte readByte() throws EOFException;

   void readFully(byte[] bytes) throws EOFException;

   int readInt() throws EOFException;

   long readLong() throws EOFException;

   short readShort() throws EOFException;

   void v(long byteCount);

   String x() throws EOFException;
}
