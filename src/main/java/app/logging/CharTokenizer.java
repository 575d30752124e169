/*
 * Returns the tokens of a string one at a time, where any character from delimiters ends a token.
 * position is the index of the last delimiter used and starts at -1, so the first token begins at
 * 0.
 */
package app.logging;

public class CharTokenizer {
    public final String source;
    public final char[] delimiters;
    public int position;

    public CharTokenizer(String source, String delimiters) {
        position = -1;
        this.source = source;
        this.delimiters = delimiters.toCharArray();
    }

    public final int findNextDelimiter() {
        if (position == source.length()) {
            return -1;
        }

        // The nearest delimiter of any kind ends the token. With ",;"
        // the text "a;b,c" gives "a" first.
        int nearest = -1;
        for (int i = 0; i < delimiters.length; i++) {
            int index = source.indexOf(delimiters[i], position + 1);
            if (index != -1 && (nearest == -1 || index < nearest)) {
                nearest = index;
            }
        }
        if (nearest != -1) {
            return nearest;
        }

        // No delimiter is left, so the rest of the string is the last token.
        return source.length();
    }

    public String nextToken() {
        int start = position + 1;
        int end = findNextDelimiter();
        position = end;

        if (end == -1) {
            return null;
        }
        // Adjacent delimiters give an empty token: "a;;b" with ";" yields "a", "", "b".
        return source.substring(start, end);
    }
}
