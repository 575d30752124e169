/*
 * Stand-in for the trading back end (not the real service): the wire form of the trading
 * session, written from the client's own codec (com.connection.fix.FixUtils, FixMessageParser,
 * DispatcherThread.FrameReader). A frame is "#%#%", the body length as 4 bytes big-endian, then
 * the body: FIX fields "tag=value" each ended by SOH (0x01), first field 35 (the message type),
 * no checksum; or an NS session frame "38;<type>;...;" of the secure-connect layer.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Wire {

    static final String MARKER = "#%#%";
    static final char SOH = '\u0001';
    static final int MAX_BODY = 16 * 1024 * 1024;

    private Wire() {
    }

    /** Reads one frame body, skipping bytes before a marker; null at end of stream. */
    static byte[] readBody(DataInputStream in) throws IOException {
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (b == MARKER.charAt(matched)) {
                matched++;
            } else {
                matched = b == MARKER.charAt(0) ? 1 : 0;
            }
        }
        int len;
        try {
            len = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (len < 0 || len > MAX_BODY) {
            throw new IOException("bad frame length " + len);
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return body;
    }

    /** The frame of a body: marker, length, body. */
    static byte[] frame(String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 8);
        out.write(MARKER.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(b.length >>> 24);
        out.write(b.length >>> 16);
        out.write(b.length >>> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    static void write(OutputStream out, String body) throws IOException {
        synchronized (out) {
            out.write(frame(body));
            out.flush();
        }
    }

    /** True for an NS session body: digits then ';'. */
    static boolean isNs(String body) {
        int i = 0;
        while (i < body.length() && Character.isDigit(body.charAt(i))) {
            i++;
        }
        return i > 0 && i < body.length() && body.charAt(i) == ';';
    }

    /**
     * The inner body of a plain envelope "90=<length>SOH91=<body>SOH" (a wrapped request, see
     * FixUtils.buildMessage): the body holds SOHs of its own, so its length decides where it
     * ends. Any other body is returned as it is.
     */
    static String unwrap(String body) {
        if (!body.startsWith("90=")) {
            return body;
        }
        int soh = body.indexOf(SOH);
        if (soh < 0 || !body.startsWith("91=", soh + 1)) {
            return body;
        }
        try {
            int len = Integer.parseInt(body.substring(3, soh).trim());
            int start = soh + 4;
            return body.substring(start, Math.min(body.length(), start + len));
        } catch (NumberFormatException e) {
            return body;
        }
    }

    /** One FIX message: the fields in wire order (a tag may repeat, e.g. one group per entry). */
    static final class Msg {
        final List<Integer> tags = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        Msg() {
        }

        Msg(String type) {
            add(35, type);
        }

        static Msg parse(String body) {
            Msg m = new Msg();
            int pos = 0;
            int n = body.length();
            while (pos < n) {
                int end = body.indexOf(SOH, pos);
                if (end < 0) {
                    end = n;
                }
                int eq = body.indexOf('=', pos);
                if (eq > pos && eq < end) {
                    try {
                        m.add(Integer.parseInt(body.substring(pos, eq).trim()), body.substring(eq + 1, end));
                    } catch (NumberFormatException ignore) {
                        // a field without a numeric tag is skipped, as the client's parser does
                    }
                }
                pos = end + 1;
            }
            return m;
        }

        Msg add(int tag, Object value) {
            if (value != null) {
                String v = String.valueOf(value);
                if (v.indexOf(SOH) >= 0) {
                    v = v.replace(SOH, ' ');
                }
                tags.add(tag);
                values.add(v);
            }
            return this;
        }

        String get(int tag) {
            int i = tags.indexOf(tag);
            return i >= 0 ? values.get(i) : null;
        }

        List<String> all(int tag) {
            List<String> r = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i) == tag) {
                    r.add(values.get(i));
                }
            }
            return r;
        }

        String type() {
            return get(35);
        }

        String encode() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                sb.append(tags.get(i)).append('=').append(values.get(i)).append(SOH);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return encode().replace(SOH, '|');
        }
    }

    /** Reads the first bytes to tell a trading session ("#%#%") from an HTTP request. */
    static byte[] peek(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                break;
            }
            off += r;
        }
        return off == n ? b : java.util.Arrays.copyOf(b, off);
    }
}
