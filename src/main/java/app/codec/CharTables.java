/*
 * Converts between chars and byte codes through the lookup tables in ColorScheme, returning zero
 * above each table limit.
 */
package app.codec;

public abstract class CharTables {
    public static final byte toByteCode(char chr) {
        return chr < 126 ? ColorScheme.byteCodes[chr] : (byte) 0;
    }

    public static final char toCharCode(int num) {
        return num < 117 ? ColorScheme.charCodes[num] : 0;
    }
}
