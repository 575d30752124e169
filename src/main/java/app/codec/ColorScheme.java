package app.codec;

/**
 * The compact character table of the codec: codes 1..116 stand for the characters 10..125 (line
 * feed, the control characters up to 31 and the printable ASCII up to '}'); code 0 stands for a
 * character the table does not hold.
 */
final class ColorScheme {

    private static final int FIRST_CHAR = 10;
    private static final int CODE_COUNT = 117;
    private static final int CHAR_LIMIT = 126;

    /**
     * Indexed by character (below 126): its code, 0 when the table has none.
     */
    static final byte[] byteCodes = new byte[CHAR_LIMIT];

    /**
     * Indexed by code (below 117): its character, 0 for code 0.
     */
    static final char[] charCodes = new char[CODE_COUNT];

    static {
        for (int code = 1; code < CODE_COUNT; code++) {
            char chr = (char) (FIRST_CHAR + code - 1);
            charCodes[code] = chr;
            byteCodes[chr] = (byte) code;
        }
    }

    private ColorScheme() {
    }
}
