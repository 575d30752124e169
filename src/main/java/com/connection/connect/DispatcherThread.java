package com.connection.connect;

import app.logging.Logger;
import app.thread.ResultThread;

import com.connection.fix.FixUtils;
import com.connection.jauthentication.crypt.MessageCipher;
import com.connection.ssl.SslCertificateValidity;

import fix.session.FixMessageBase;
import fix.session.FixMessageParser;
import fix.session.SecureConnectionHandler;
import fix.session.SslListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread that takes the bytes a connection receives, cuts them into frames and dispatches them.
 *
 * <p>Frames are "#%#%" + 4-byte big-endian body length + body (see FixUtils). A body is
 * <ul>
 * <li>an NS session frame when it starts with "&lt;digits&gt;;": type 534 (secure message) carries
 * an encrypted FIX body, which is decrypted and dispatched as decrypted; every other NS type goes
 * to the SecureConnectionHandler (533 secure start, 519 error, 524 redirect, 535 secure
 * error);</li>
 * <li>a FIX body when it starts with "&lt;digits&gt;=": it goes to processMessage and then
 * processFixMsg;</li>
 * <li>otherwise a binary (authentication) frame, handed over with its header.</li>
 * </ul>
 * A FIX body without message type (35) but with tag 91 is an envelope: 91 is decrypted (secure)
 * or taken as it is (wrapped), 90 holds its length, and the inner body is dispatched instead
 * (handleEncryptedData).
 *
 * <p>Outgoing bytes pass through writeData, which writes them to the owning connection.
 */
public abstract class DispatcherThread extends ResultThread implements Dispatcher, SslListener {

    public final String hostName;
    public final ConnectionBuffer buffer;
    public final ConnectionInfo info;
    public final String secureName;
    public final Logger logger;
    public final FrameReader reader = new FrameReader();
    public final AtomicBoolean secureConnectPending = new AtomicBoolean();
    public volatile boolean flushAndDie;
    public volatile Connection connection;
    public volatile DebitCardEntry listener;
    public SecureConnectionHandler secureSession;
    public final FixMessageParser nsParser = new FixMessageParser();

    public DispatcherThread(String hostName, ConnectionBuffer buffer, ConnectionInfo info, String secureName, Logger logger) {
        super("Dispatcher-" + hostName);
        this.hostName = hostName;
        this.buffer = buffer;
        this.info = info;
        this.secureName = secureName;
        this.logger = logger;
    }

    /** Links the dispatcher with the connection whose bytes it reads and writes. */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public ConnectionBuffer getBuffer() {
        return buffer;
    }

    public ConnectionInfo getInfo() {
        return info;
    }

    public void attachListener(DebitCardEntry listener) {
        this.listener = listener;
    }

    /** Takes over the commands and processors of the dispatcher of the previous connection. */
    public abstract void inheritFrom(DispatcherThread previous);

    public void launch() {
        start();
    }

    public boolean isFlushAndDie() {
        return flushAndDie;
    }

    /**
     * Lets the dispatcher finish the bytes it already has and stop.
     */
    public void shutdown() {
        flushAndDie = true;
        synchronized (buffer) {
            buffer.notifyAll();
        }
    }

    /**
     * The NS secure session of this connection, created on first use.
     */
    public synchronized SecureConnectionHandler getSecureSession() {
        if (secureSession == null) {
            secureSession = new SecureConnectionHandler(this, secureName, info, logger);
        }
        return secureSession;
    }

    public SecureConnectionHandler getSecurity() {
        return getSecureSession();
    }

    /** Breaks the connection because it can no longer be used (e.g. secure session not ready). */
    public void breakConnection() {
        Connection c = connection;
        logger.warning(getName() + ": breaking connection " + info);
        if (c != null) {
            c.disconnectWithMessage("connection broken by dispatcher");
        }
    }

    /**
     * Moves bytes read from the socket into the dispatch queue. Returns false once the dispatcher
     * is stopping, so the reader stops too.
     */
    public boolean readData(ConnectionBuffer readBuffer) {
        synchronized (readBuffer) {
            buffer.append(readBuffer.bytes(), 0, readBuffer.size());
            readBuffer.clear();
        }
        return !flushAndDie;
    }

    /**
     * Writes size bytes of an outgoing frame to the connection; logs it when firstTime.
     */
    public boolean writeData(byte[] data, int size, boolean firstTime) {
        Connection c = connection;
        if (c == null) {
            logger.warning(getName() + ": no connection to write to");
            return false;
        }
        byte[] out = size == data.length ? data : Arrays.copyOf(data, size);
        String text = firstTime ? describeOutgoing(out) : null;
        return c.writeBytes(out, text, firstTime);
    }

    public static String describeOutgoing(byte[] frame) {
        if (frame.length > FixUtils.FRAME_HEADER_LENGTH && isTextBody(frame, FixUtils.FRAME_HEADER_LENGTH)) {
            return "sent: " + new String(frame, FixUtils.FRAME_HEADER_LENGTH, frame.length - FixUtils.FRAME_HEADER_LENGTH, StandardCharsets.UTF_8);
        }
        return "sent: " + frame.length + " bytes";
    }

    public FrameReader getMessageReader() {
        return reader;
    }

    public FrameReader getDispatchBuffer() {
        return reader;
    }

    /**
     * Dispatches every complete frame collected so far; returns how many were dispatched.
     */
    public int processMessages() {
        int count = 0;
        byte[] frame;
        while ((frame = reader.nextFrame()) != null) {
            count++;
            try {
                processFrame(frame);
            } catch (SecurityException e) {
                logger.error(getName() + ": secure frame rejected " + e);
                onSecureFailed();
            }
        }
        return count;
    }

    public final void processFrame(byte[] frame) {
        int start = FixUtils.FRAME_HEADER_LENGTH;
        int length = frame.length - start;
        if (isNsBody(frame, start)) {
            String body = new String(frame, start, length, StandardCharsets.UTF_8);
            int type = nsType(body);
            if (type == FixMessageBase.NS_SECURE_MESSAGE) {
                handleSecureMessage(body);
            } else {
                nsParser.parseAndDispatch(frame, frame.length, true, getSecureSession());
            }
        } else if (isTextBody(frame, start)) {
            processMessage(frame, start, length);
        } else {
            processBinaryFrame(frame);
        }
    }

    /**
     * An NS 534 frame "38;534;&lt;encrypted&gt;;": the decrypted text is a FIX body.
     */
    public final void handleSecureMessage(String body) {
        int first = body.indexOf(';');
        int second = body.indexOf(';', first + 1);
        String payload = body.substring(second + 1);
        if (payload.endsWith(FixMessageBase.SEPARATOR)) {
            payload = payload.substring(0, payload.length() - 1);
        }
        processFixMsg(decrypt(payload), true);
    }

    /**
     * Decrypts with the session's decryptor; throws SecurityException when there is none or the
     * text does not decrypt.
     */
    public final String decrypt(String encrypted) {
        SecureConnectionHandler session = secureSession;
        MessageCipher decryptor = session != null ? session.getDecryptor() : null;
        if (decryptor == null || !decryptor.isReady()) {
            throw new SecurityException("no secure session to decrypt with");
        }
        byte[] plain = decryptor.decrypt2(encrypted);
        if (plain == null) {
            throw new SecurityException("unable to decrypt message");
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Handles a 90/91 envelope: data is the value of tag 91, len that of tag 90. In secure mode
     * the data is decrypted, otherwise it is the plain wrapped body. The inner body is dispatched
     * and true returned; without data nothing happens and false is returned.
     */
    public boolean handleEncryptedData(String data, String len) {
        if (data == null) {
            return false;
        }
        if (len != null) {
            try {
                if (Integer.parseInt(len.trim()) != data.length()) {
                    logger.warning(getName() + ": envelope length " + len + " does not match " + data.length());
                }
            } catch (NumberFormatException e) {
                logger.warning(getName() + ": bad envelope length " + len);
            }
        }
        boolean secured = info != null && info.isSecure() && secureSession != null && secureSession.getDecryptor() != null;
        String inner = secured ? decrypt(data) : data;
        processFixMsg(inner, secured);
        return true;
    }

    /**
     * One FIX body, from offset for length bytes.
     */
    public void processMessage(byte[] data, int offset, int length) {
        String text = new String(data, offset, length, StandardCharsets.UTF_8);
        if (isEnvelope(text)) {
            app.fix.Message2 m = new app.fix.Message2(text);
            handleEncryptedData(m.getString(FixUtils.WRAPPED_DATA_TAG), m.getString(FixUtils.WRAPPED_LENGTH_TAG));
        } else {
            processFixMsg(text, false);
        }
    }

    /** An envelope has no message type, only the 90/91 fields. */
    public static boolean isEnvelope(String body) {
        return !body.startsWith(FixUtils.MSG_TYPE_TAG + "=")
                && !body.contains(FixUtils.FIELD_SEPARATOR + FixUtils.MSG_TYPE_TAG + "=")
                && (body.startsWith(FixUtils.WRAPPED_DATA_TAG + "=") || body.contains(FixUtils.FIELD_SEPARATOR + FixUtils.WRAPPED_DATA_TAG + "="));
    }

    /** A binary frame (with its 8-byte header). */
    public void processBinaryFrame(byte[] frame) {
        processOutOfBandMsg(frame, 0, frame.length);
    }

    public abstract void processFixMsg(String msg, boolean decrypted);

    public abstract void processOutOfBandMsg(byte[] data, int offset, int length);

    /** The NS handshake finished; user messages may now be sent. */
    public abstract void onSecureConnect();

    @Override
    public void onSecureEstablished() {
        secureConnectPending.set(false);
        onSecureConnect();
    }

    /** True when the connection uses the NS secure session. */
    public boolean usesEncryption() {
        return info != null && info.isSecure();
    }

    /** True while the dispatcher can serve a reconnected session. */
    public boolean canReconnect() {
        return !flushAndDie;
    }

    public static boolean isNsBody(byte[] frame, int start) {
        int i = start;
        while (i < frame.length && frame[i] >= '0' && frame[i] <= '9') {
            i++;
        }
        return i > start && i < frame.length && frame[i] == ';';
    }

    public static boolean isTextBody(byte[] frame, int start) {
        int i = start;
        while (i < frame.length && frame[i] >= '0' && frame[i] <= '9') {
            i++;
        }
        return i > start && i < frame.length && frame[i] == '=';
    }

    public static int nsType(String body) {
        int first = body.indexOf(';');
        int second = first >= 0 ? body.indexOf(';', first + 1) : -1;
        if (second < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(body.substring(first + 1, second));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Collects received bytes and cuts complete frames from them. Bytes that do not start with
     * the frame marker are skipped up to the next marker.
     */
    public static class FrameReader {
        public byte[] data = new byte[8192];
        public int size;

        public synchronized void append(byte[] src, int len) {
            if (size + len > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
            }
            System.arraycopy(src, 0, data, size, len);
            size += len;
        }

        public void write(byte[] src, int len) {
            append(src, len);
        }

        public synchronized int available() {
            return size;
        }

        /**
         * The next complete frame including its 8-byte header, or null when none is complete.
         */
        public synchronized byte[] nextFrame() {
            int start = findMarker(0);
            if (start < 0) {
                // keep up to 3 bytes that may begin a marker
                int keep = Math.min(size, 3);
                if (size > keep) {
                    utils.CommonUtils2.logError("FrameReader: dropping " + (size - keep) + " bytes without frame marker");
                }
                System.arraycopy(data, size - keep, data, 0, keep);
                size = keep;
                return null;
            }
            if (start > 0) {
                utils.CommonUtils2.logError("FrameReader: dropping " + start + " bytes before frame marker");
                consume(start);
            }
            if (size < FixUtils.FRAME_HEADER_LENGTH) {
                return null;
            }
            long bodyLength = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFFL) << 16) | ((data[6] & 0xFFL) << 8) | (data[7] & 0xFFL);
            if (bodyLength > Integer.MAX_VALUE - FixUtils.FRAME_HEADER_LENGTH) {
                utils.CommonUtils2.logError("FrameReader: bad frame length " + bodyLength);
                consume(4);
                return nextFrame();
            }
            int total = (int) bodyLength + FixUtils.FRAME_HEADER_LENGTH;
            if (size < total) {
                return null;
            }
            byte[] frame = Arrays.copyOf(data, total);
            consume(total);
            return frame;
        }

        public final int findMarker(int from) {
            outer:
            for (int i = from; i + 4 <= size; i++) {
                for (int j = 0; j < 4; j++) {
                    if (data[i + j] != FixUtils.FRAME_MARKER.charAt(j)) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        public final void consume(int n) {
            System.arraycopy(data, n, data, 0, size - n);
            size -= n;
        }
    }
}
