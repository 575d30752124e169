/*
 * Reads length-framed protocol messages and routes each one to a SecureConnectionHandler by its
 * message type. A frame has a 4-byte length field, which sits at offset 4 behind an 8-byte header
 * when hasV is set, and at offset 0 behind a 4-byte header otherwise. writeLength, readLength and
 * readString work on that layout. parseAndDispatch splits the text on ';', reads the version and
 * the type, and passes the matching handler a ParsedFixMessage whose tokenizer is already past
 * those two fields.
 */
package fix.session;

import app.logging.CharTokenizer;

import com.connection.auth2.ByteDecoder;
import com.connection.auth2.ByteEncoder;

public class FixMessageParser {

    public FixMessageParser() {}

    public static void writeLength(byte[] string, boolean hasV) {
        // Stores the length without the header: a 20-byte frame with hasV gets 12 written into
        // bytes 4 to 7.
        int length = string.length - (hasV ? 8 : 4);
        byte[] b = ByteEncoder.fromInt(length);
        for (int i = 0; i < 4; i++) {
            string[(hasV ? 4 : 0) + i] = b[i];
        }
    }

    public static String readString(byte[] reading, int len) {
        return new String(reading, 8, len - 8);
    }

    public int readLength(byte[] reading) {
        byte[] lengthBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            lengthBytes[i] = reading[4 + i];
        }
        // Adds the 8 header bytes back, so a stored length of 12 means a 20-byte frame.
        return ByteDecoder.toInt(lengthBytes) + 8;
    }

    public void parseAndDispatch(byte[] reading, int received, boolean hasV, SecureConnectionHandler handler) {
        // Without hasV, the whole buffer up to received is parsed, header bytes included.
        String str = hasV ? readString(reading, received) : new String(reading, 0, received);
        CharTokenizer stringTokenizer = new CharTokenizer(str, FixMessageBase.SEPARATOR);
        String versionStr = stringTokenizer.nextToken();
        // A non-numeric type field throws NumberFormatException.
        int msgType = Integer.parseInt(stringTokenizer.nextToken());

        String delim = FixMessageBase.SEPARATOR + msgType + FixMessageBase.SEPARATOR;
        // indexOf finds the first ";type;" in the text; for "51;533;abc" the delimiter ";533;" is
        // at 2, and the text after it is "abc", which handleSecureStart uses as the body.
        int position = str.indexOf(delim);
        ParsedFixMessage parsedMessage = new ParsedFixMessage(str, delim, position, stringTokenizer, msgType, versionStr);
        switch (msgType) {
            case FixMessageBase.NS_ERROR_RESPONSE:
                handler.handleErrorResponse(parsedMessage);
                break;
            case FixMessageBase.NS_SECURE_REDIRECT:
                handler.handleRedirect(parsedMessage);
                break;
            case FixMessageBase.NS_SECURE_MESSAGE:
                handler.handleUnexpected(parsedMessage);
                break;
            case FixMessageBase.NS_SECURE_CONNECTION_START:
                handler.handleSecureStart(parsedMessage);
                break;
            case FixMessageBase.NS_SECURE_ERROR:
                handler.handleSecureError(parsedMessage);
                break;
            default:
                handler.handleUnknown(parsedMessage);
                break;
        }
    }


    public static class ParsedFixMessage {
        public final String text;
        public final CharTokenizer fields;
        public final int msgType;
        public final String version;
        public final String delimiter;
        public final int position;

        public ParsedFixMessage(String str, String delim, int pos, CharTokenizer tok, int msgType, String versionStr) {
            text = str;
            fields = tok;
            this.msgType = msgType;
            version = versionStr;
            delimiter = delim;
            position = pos;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public int getPosition() {
            return position;
        }

        public CharTokenizer getFields() {
            return fields;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return String.format("str=%s delim=%s pos=%s msgType=%s versionStr=%s", text, delimiter, position, msgType, version);
        }
    }
}
