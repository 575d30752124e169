/*
 * Writes a tar archive to the wrapped stream. Each entry is a 512-byte header built by
 * createHeader, followed by its content in 512-byte blocks from copyStream, the last block padded
 * with zeros. writeEntry, writeEntryDefault or writeBytes is called once for each file, then
 * finish once: it adds two zero blocks and closes the stream, so nothing can be written after it.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarWriter {
    public OutputStream outputStream;

    public static final char[] BASE36_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'
    };

    public TarWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public static void writeChecksum(byte[] a, byte[] b) {
        // Adds the header bytes as signed Java bytes and writes the sum in octal, right-aligned in
        // six places. A sum of 5000 is "11610" and goes in at position 1, leaving a leading space;
        // b[6] keeps the space it was filled with and b[7] becomes 0.
        int checksum = 0;
        for (int i = 0; i < a.length; i++) {
            checksum += a[i];
        }
        String originString = Integer.toOctalString(checksum);
        int fillZeroLen = 6 - originString.length();
        copyAt(b, originString.getBytes(), fillZeroLen);
        b[b.length - 1] = 0;
    }

    public static void copyAt(byte[] to, byte[] from, int pos) {
        for (int i = 0; i < from.length; i++) {
            // Bytes that do not fit are dropped, so a name longer than 100 bytes is cut to 100 by
            // the copy into h1.
            if (i + pos >= to.length) {
                break;
            }
            byte b = from[i];
            to[i + pos] = b;
        }
    }

    public static byte[] createHeader(String name, long size, long flags) {
        byte[] head = new byte[512];
        byte[] h1 = new byte[100];
        byte[] h2 = {};
        byte[] h3 = {};
        byte[] h4 = new byte[12];
        byte[] h5 = new byte[12];
        byte[] h6 = new byte[8];
        copyAt(h1, name.getBytes(), 0);
        copyAt(head, h1, 0);
        // Copying empty arrays writes nothing, so the fields at 100, 108 and 116 stay zero.
        copyAt(head, new byte[] {}, 100);
        copyAt(head, h2, 108);
        copyAt(head, h3, 116);
        String h4s = TarWriter.toRadixString(size, 3);
        fillBytes(h4, (byte) (' '));
        // Octal digits are right-aligned and the field's last byte stays a space: size 10 is "12",
        // placed at 12 - 1 - 2 = 9.
        copyAt(h4, h4s.getBytes(), h4.length - 1 - h4s.length());
        copyAt(head, h4, 124);
        String h5s = TarWriter.toRadixString(flags, 3);
        fillBytes(h5, (byte) (' '));
        copyAt(h5, h5s.getBytes(), h5.length - 1 - h5s.length());
        copyAt(head, h5, 136);
        head[156] = '0';
        // The checksum field must hold spaces while the sum is taken, as the tar layout requires;
        // the real checksum is copied over it afterwards.
        fillBytes(h6, (byte) (' '));
        copyAt(head, h6, 148);
        writeChecksum(head, h6);
        copyAt(head, h6, 148);
        return head;
    }

    public static void fillBytes(byte[] array, byte val) {
        for (int i = 0; i < array.length; i++) {
            array[i] = val;
        }
    }

    public static String toRadixString(long val, int shift) {
        int charPos = 64;
        char[] buffer = new char[64];
        // The radix is 2 to the power of shift, and the unsigned shift lets negative values finish
        // too: 10 with shift 3 gives "12".
        int radix = (1 << shift);
        long mask = radix - 1;
        do {
            buffer[--charPos] = BASE36_DIGITS[( int ) (val & mask)];
            val >>>= shift;
        } while (val != 0);
        return new String(buffer, charPos, (64 - charPos));
    }

    public final void writeEntry(InputStream in, long size, String name, long flags) throws IOException {
        // Only the header records size; the content written is whatever the stream yields, so size
        // must equal the stream's length for the archive to read back correctly.
        final byte[] header = createHeader(name, size, flags);
        outputStream.write(header);
        outputStream.flush();
        copyStream(in);
        in.close();
    }

    public void writeEntryDefault(InputStream in, long size, String name) throws IOException {
        writeEntry(in, size, name, 0L);
    }

    public void writeBytes(byte[] bytes, String name) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        writeEntry(byteArrayInputStream, bytes.length, name, 0L);
    }

    public final void copyStream(InputStream in) throws IOException {
        // A read may return less than a block: the block is written once it is full, or at the end
        // of the stream, where the rest of it stays zero.
        byte[] buffer = new byte[512];
        int filled = 0;
        int count;
        while ((count = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += count;
            if (filled == buffer.length) {
                outputStream.write(buffer);
                outputStream.flush();
                fillBytes(buffer, (byte) 0);
                filled = 0;
            }
        }
        // An empty stream writes no block at all, so the entry is its header alone.
        if (filled > 0) {
            outputStream.write(buffer);
            outputStream.flush();
        }
    }

    public void finish() throws IOException {
        byte[] zero = new byte[512];
        // Double zero-fill block at end
        outputStream.write(zero);
        outputStream.write(zero);
        outputStream.flush();
        outputStream.close();
    }
}
