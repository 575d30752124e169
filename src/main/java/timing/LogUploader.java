/*
 * Uploads a log bundle as a multipart/form-data POST with two parts: a "name" field and a "file"
 * part of type application/octet-stream. The whole input is read into memory first, so the exact
 * body length is known and the body can be streamed in fixed-length mode. Progress is reported in
 * tenths: 0 before the body is written, a step after each chunk, and 10 again after a 2xx answer.
 * The connection is disconnected whether the upload succeeds or throws.
 */
package timing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import utils.CommonUtils2;

/**
 * Sends a log bundle to the log server as a multipart form: the uploader's name and the bundle
 * file.
 */
public abstract class LogUploader {

    /**
     * Applied separately to the connect timeout and to the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 60_000;
    /**
     * 8 KiB is the buffer size for reading the input and the size of each write, so it also sets
     * how often progress is reported.
     */
    private static final int CHUNK = 8 * 1024;

    /**
     * Posts the bundle to url; throws IOException when the transfer fails or the server answers
     * other than 2xx. Progress goes to the listener in tenths.
     */
    public static void upload(String url, String name, InputStream input, String fileName, boolean publicNetwork,
                              ProgressListener listener) throws IOException {
        // The caller keeps ownership of input, and it is not closed here.
        byte[] bundle = readAll(input);
        // A random UUID makes it unlikely that the boundary occurs inside the bundle bytes.
        String boundary = "----logbundle" + UUID.randomUUID();
        // A null name is sent as an empty field.
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"name\"\r\n\r\n"
                + (name != null ? name : "") + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The closing delimiter ends with "--" after the boundary.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        CommonUtils2.logWithFlag("LogUploader: " + bundle.length + " bytes to " + url + (publicNetwork ? " (public network)" : ""), true);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The sum of the three arrays is the exact body size, which is required before
            // getOutputStream.
            connection.setFixedLengthStreamingMode(head.length + bundle.length + tail.length);
            report(listener, 0);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(head);
                for (int offset = 0; offset < bundle.length; offset += CHUNK) {
                    out.write(bundle, offset, Math.min(CHUNK, bundle.length - offset));
                    // Worked example for a 20000-byte bundle: after the writes of 8192, 16384 and
                    // 20000 bytes, integer division gives 81920/20000 = 4, then 8, then 10.
                    report(listener, (int) ((offset + Math.min(CHUNK, bundle.length - offset)) * 10L / Math.max(1, bundle.length)));
                }
                out.write(tail);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code throws, and the finally block still disconnects.
            if (code < 200 || code >= 300) {
                throw new IOException("log upload answered HTTP " + code + " " + connection.getResponseMessage());
            }
            report(listener, 10);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * With a null listener, no progress is reported.
     */
    private static void report(ProgressListener listener, int tenths) {
        if (listener != null) {
            listener.reportProgress(tenths);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK];
        int read;
        // Stops when read returns -1 at the end of the stream.
        while ((read = input.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
