package app.util;

import java.util.Collection;

public abstract class EscapeUtils {
    public static String joinWithPipes(Collection<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            // A pipe goes before every value except the first, so ["a", "b", "c"] gives "a|b|c"
            // and an empty collection gives "".
            if (result.length() != 0) {
                result.append("|");
            }
            result.append(value);
        }
        return result.toString();
    }

    public static String escapeUnicode(String s) {
        char[] utf = new char[6];
        utf[0] = '\\';
        utf[1] = 'u';
        final StringBuilder unicodeBuilder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 128) {
                unicodeBuilder.append(ch);
            } else {
                int intValue = ch;
                int c = (intValue >> 8);
                utf[2] = Character.forDigit(c >> 4 & 0xf, 16);
                utf[3] = Character.forDigit(c & 0xf, 16);
                c = intValue & 0xff;
                utf[4] = Character.forDigit(c >> 4 & 0xf, 16);
                utf[5] = Character.forDigit(c & 0xf, 16);
                unicodeBuilder.append(utf);
            }
        }
        return unicodeBuilder.toString();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isBlankOrNull(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Unescapes tab, carriage return, newline, form feed and unicode escapes in the given String.
     * Other escaped characters keep their backslash; input starting with '#' is returned as is.
     */
    public static String unescapeJava(final String input) {
        // A null input throws NullPointerException here.
        final char[] chars = input.toCharArray();

        if (chars.length > 0) {
            // A line starting with '#' is returned untouched, so none of its escapes are decoded.
            if (chars[0] == '#') {
                return input;
            }
        }

        final int max = chars.length;
        // Every escape yields at most as many chars as it consumes, so a buffer the size of the
        // input is always large enough.
        final char[] out = new char[max];
        int out_pos = 0;

        int pos = 0;
        while (pos < max) {
            char ch = chars[pos];
            // an escape is decoded when a char follows the backslash; a trailing "\\u" is copied as is
            if (ch == '\\' && pos + 1 < max && (pos + 2 < max || chars[pos + 1] != 'u')) {
                char u = chars[pos + 1];
                pos += 2;

                if (u == 'u') {
                    int i = 0;

                    // The next four chars must all be hex digits. A non-hex char throws
                    // IllegalArgumentException, and having fewer than four chars left ends in
                    // ArrayIndexOutOfBoundsException.
                    for (int j = 0; j < 4; j++) {
                        ch = chars[pos++];

                        switch (ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                i = (i << 4) + ch - 48;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                // 97 is 'a' and 65 is 'A', so the letters a to f in either case
                                // map to 10 to 15.
                                i = (i << 4) + 10 + ch - 97;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                i = (i << 4) + 10 + ch - 65;
                                break;

                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }

                    out[out_pos++] = (char) i;
                    continue;
                }

                // Because the escaped char is consumed with its backslash, a doubled backslash
                // comes out as two backslashes, and backslash-backslash-n gives two backslashes
                // and 'n', not a newline.
                switch (u) {
                    case 't':
                        u = '\t';
                        break;
                    case 'r':
                        u = '\r';
                        break;
                    case 'n':
                        u = '\n';
                        break;
                    case 'f':
                        u = '\f';
                        break;

                    default:
                        out[out_pos++] = '\\';
                }

                out[out_pos++] = u;
                continue;
            }
            out[out_pos++] = ch;
            pos++;
        }

        // Only the filled prefix of the buffer becomes the result.
        return new String(out, 0, out_pos);
    }
}
