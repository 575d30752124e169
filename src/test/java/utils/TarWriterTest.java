/*
 * Feeds TarWriter a 300-byte entry through a stream that returns at most 100 bytes per read, then
 * checks the archive's size and data block.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import org.junit.Test;

public class TarWriterTest {

    /** A stream that hands out 100 bytes a read still gives one data block holding all its bytes in order. */
    @Test
    public void shortReadsKeepTheDataTogether() throws IOException {
        byte[] data = new byte[300];
        java.util.Arrays.fill(data, (byte) 'x');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TarWriter(out).writeEntryDefault(new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 100 splits the 300 bytes over three reads.
                return super.read(b, off, Math.min(len, 100));
            }
        }, data.length, "a.txt");
        byte[] tar = out.toByteArray();
        // 1024 bytes is one 512-byte header plus one 512-byte data block holding the 300 bytes and
        // zero padding.
        assertEquals(1024, tar.length);
        // The first zero in the data block is at index 300, so all 300 'x' bytes sit together at
        // its start.
        assertEquals(300, new String(tar, 512, 512).indexOf(0));
    }
}
