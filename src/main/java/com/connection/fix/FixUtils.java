package com.connection.fix;

import com.connection.connect.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import utils.CommonUtils2;

/**
 * Base of every FIX-style message the client writes, and the codec of the wire form.
 *
 * <p>Wire form, the same in both directions:
 * <pre>
 *   frame   = "#%#%" length body
 *   length  = 4 bytes, big-endian, the byte count of body (frame length - 8)
 *   body    = field *field            (FIX message)
 *           | "38;" nsType ";" ...    (NS session frame, see fix.session.FixMessageBase)
 *   field   = tag "=" value SOH       (tag in decimal, SOH = 0x01, value UTF-8 without SOH)
 * </pre>
 * The first field of a FIX body is always 35 (message type). There is no 8/9/10 envelope and no
 * checksum: the frame length delimits a message. {@link #buildMessage(String)} writes the frame
 * marker with a "0000" length placeholder; the sender fills the length in just before writing
 * (fix.session.FixMessageParser.writeLength).
 *
 * <p>A message marked wrapped ({@link #setWrapped(boolean)}) is sent as an envelope whose body
 * is "90=&lt;length&gt;SOH91=&lt;inner body&gt;SOH", the same layout the secure mode uses for
 * encrypted user requests; the reader unwraps tag 91 before dispatch.
 */
public abstract class FixUtils implements Message {

    /** Separates the fields of a message on the wire. */
    public static final String FIELD_SEPARATOR = "\u0001";
    /** Separates the parts of one field value, e.g. "OE=EXP_DAYS;DAYS=5". */
    public static final String SEPARATOR = ";";
    /** Separates the entries of a list value; each entry may hold ITEM_SEPARATOR parts. */
    public static final String LIST_SEPARATOR = "~";
    /** Separates the parts of one list entry, e.g. "id;name" or "type;true". */
    public static final String ITEM_SEPARATOR = ";";
    /** Separates the entries of a symbol list. */
    public static final String ITEM_SEP = ";";
    /** Ends the leading group of a symbol list entry. */
    public static final String GRP_SEP = ":";
    /** Separates the groups of a stored value. */
    public static final String GROUP_SEPARATOR = "\u001d";
    /** Separates the records of a raw data value. */
    public static final String RECORD_SEPARATOR = "\u001e";
    /** Separates the entries of a stored key/value list. */
    public static final String ENTRY_SEPARATOR = ",";
    /** Separates key and value in a stored key/value list (base64 never holds it). */
    public static final String KEY_VALUE_SEPARATOR = ":";
    /** Separates the ids of a multi-valued field, e.g. leg ids. */
    public static final String VALUE_SEPARATOR = ",";
    /** Separates alternate codes. */
    public static final String FIELD_DELIMITER = ",";
    /** Value meaning "no selection" in filter lists. */
    public static final String DEFAULT_VALUE = "*";
    /** Starts the text form of a message in logs. */
    public static final String MESSAGE_PREFIX = "FIX>";

    /** Marker that starts every frame. */
    public static final String FRAME_MARKER = "#%#%";
    /** Length of the frame header: marker plus the 4 length bytes. */
    public static final int FRAME_HEADER_LENGTH = 8;
    /** Tag of the message type field. */
    public static final int MSG_TYPE_TAG = 35;
    /** Tags of the wrapped/encrypted envelope: length and data. */
    public static final int WRAPPED_LENGTH_TAG = 90;
    public static final int WRAPPED_DATA_TAG = 91;

    public boolean wrapped;

    /**
     * Receives the fields of a parsed message in wire order.
     */
    public interface TagHandler {
        void onTag(int tag, String val);
    }

    /**
     * Splits a FIX body (a frame header, if present, is skipped) into its fields and hands each
     * one to the handler in order. A field without '=' or with a non-numeric tag is logged and
     * skipped. Returns the number of fields delivered.
     */
    public static int parse(String msg, TagHandler handler) {
        if (msg == null) {
            return 0;
        }
        int pos = msg.startsWith(FRAME_MARKER) && msg.length() >= FRAME_HEADER_LENGTH ? FRAME_HEADER_LENGTH : 0;
        int count = 0;
        int len = msg.length();
        while (pos < len) {
            int end = msg.indexOf(FIELD_SEPARATOR, pos);
            if (end < 0) {
                end = len;
            }
            int eq = msg.indexOf('=', pos);
            if (eq > pos && eq < end) {
                String tagText = msg.substring(pos, eq);
                try {
                    int tag = Integer.parseInt(tagText.trim());
                    handler.onTag(tag, msg.substring(eq + 1, end));
                    count++;
                } catch (NumberFormatException e) {
                    CommonUtils2.logError("FixUtils.parse: bad tag '" + tagText + "'");
                }
            } else if (end > pos) {
                CommonUtils2.logError("FixUtils.parse: field without tag '" + msg.substring(pos, end) + "'");
            }
            pos = end + FIELD_SEPARATOR.length();
        }
        return count;
    }

    /**
     * Appends one field "tag=value" followed by the field separator. A null value writes nothing.
     */
    public static void appendTag(StringBuffer sb, int tag, String value) {
        if (value == null) {
            return;
        }
        sb.append(tag).append('=').append(value).append(FIELD_SEPARATOR);
    }

    /**
     * Frame marker, length placeholder and, for a non-null type, the message type field.
     */
    public String buildHeader(String msgType) {
        StringBuffer sb = new StringBuffer(FRAME_MARKER).append("0000");
        appendTag(sb, MSG_TYPE_TAG, msgType);
        return sb.toString();
    }

    /**
     * The header this message starts with when no type is given to buildMessage.
     */
    public String getHeader() {
        return buildHeader(null);
    }

    /**
     * Builds the whole frame: header (of msgType, or getHeader() when null), body and trailer.
     * A wrapped message is put into the 90/91 envelope.
     */
    public String buildMessage(String msgType) {
        StringBuffer sb = new StringBuffer();
        sb.append(msgType != null ? buildHeader(msgType) : getHeader());
        try {
            appendBody(sb);
            appendTrailer(sb);
        } catch (RuntimeException e) {
            CommonUtils2.logErrorWithCause("FixUtils.buildMessage failed for " + getClass().getName(), e);
            handleError();
        }
        String frame = sb.toString();
        if (wrapped) {
            String inner = stripFrame(frame);
            StringBuffer env = new StringBuffer(FRAME_MARKER).append("0000");
            appendTag(env, WRAPPED_LENGTH_TAG, String.valueOf(inner.length()));
            appendTag(env, WRAPPED_DATA_TAG, inner);
            frame = env.toString();
        }
        return frame;
    }

    /**
     * Text after the frame header, or the text itself when it has none.
     */
    public static String stripFrame(String frame) {
        return frame != null && frame.startsWith(FRAME_MARKER) && frame.length() >= FRAME_HEADER_LENGTH
                ? frame.substring(FRAME_HEADER_LENGTH)
                : frame;
    }

    /**
     * The FIX body of this message without the frame header; this is what gets encrypted or
     * wrapped.
     */
    public String encode() {
        boolean wasWrapped = wrapped;
        wrapped = false;
        try {
            return stripFrame(getMessage());
        } finally {
            wrapped = wasWrapped;
        }
    }

    public abstract void appendBody(StringBuffer sb);

    /**
     * Writes fields that follow the body. The base message has none; subclasses add debug or
     * trailer fields.
     */
    public void appendTrailer(StringBuffer sb) {
        if (sb.length() > FRAME_HEADER_LENGTH && !sb.toString().endsWith(FIELD_SEPARATOR)) {
            sb.append(FIELD_SEPARATOR);
        }
    }

    /**
     * Called when building the message failed.
     */
    public void handleError() {
        CommonUtils2.logError("FixUtils: unable to build " + getClass().getName());
    }

    @Override
    public String getMessage() {
        return buildMessage(null);
    }

    @Override
    public String getPayload() {
        return encode();
    }

    @Override
    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String digest(String payload) {
        return sha1Hex(payload);
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 text.
     */
    public static String sha1Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
