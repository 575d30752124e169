package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another in blocks, telling a listener how many bytes were copied so far.
 */
public final class StreamCopier {

    private static final StreamCopier INSTANCE = new StreamCopier();
    private static final int BLOCK_SIZE = 8192;

    public interface ProgressListener {
        void onProgress(int bytesCopied);
    }

    private StreamCopier() {
    }

    public static StreamCopier getInstance() {
        return INSTANCE;
    }

    /** Copies until the input ends; the streams stay open. */
    public void copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[BLOCK_SIZE];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            listener.onProgress(total);
        }
        out.flush();
    }
}
