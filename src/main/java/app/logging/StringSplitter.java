/*
 * Splits a string on a delimiter string and skips empty tokens unless keepEmpty is set; position
 * marks where the next token starts. hasMoreTokens may move position past delimiters when empty
 * tokens are skipped, and nextToken repeats that step, so either may run first. split drives the
 * pair to collect every token into a list.
 */
package app.logging;

import java.util.ArrayList;
import java.util.List;

public class StringSplitter {
    public final String source;
    public final String delimiter;
    public boolean keepEmpty;
    public int position;

    public StringSplitter(String source, String delimiter) {
        this(source, delimiter, false);
    }

    public StringSplitter(String source, String delimiter, boolean keepEmpty) {
        this.source = source;
        this.delimiter = delimiter;
        this.keepEmpty = keepEmpty;
    }

    /** The tokens of the source, empty ones skipped; an empty list for null. */
    public static List<String> split(String source, String delimiter) {
        List<String> tokens = new ArrayList<>();
        if (source != null) {
            StringSplitter splitter = new StringSplitter(source, delimiter);
            while (splitter.hasMoreTokens()) {
                tokens.add(splitter.nextToken());
            }
        }
        return tokens;
    }

    public boolean hasMoreTokens() {
        int delimiterIndex = source.indexOf(delimiter, position);
        // A delimiter right at position would give an empty token, so step past it and retry:
        // ",,a" with "," steps twice, then finds "a".
        if (!keepEmpty && (delimiterIndex == position)) {
            // At the last character nothing can follow the delimiter, so no token remains.
            if (position < source.length() - 1) {
                position += delimiter.length();
                return hasMoreTokens();
            } else {
                return false;
            }
        } else if (delimiterIndex == -1) {
                // No delimiter ahead: a final token exists only if characters remain.
                return position < source.length();
        } else {
            return true;
        }
    }

    public String nextToken() {
        int nextIndex = source.indexOf(delimiter, position);
        // Returns null once the source is used up.
        if (nextIndex == -1) {
            if (position < source.length()) {
                String token = source.substring(position);
                position += token.length();
                return token;
            } else {
                return null;
            }
        } else if (!keepEmpty && (position == nextIndex)) {
            if (position < source.length() - 1) {
                position += delimiter.length();
                return nextToken();
            } else {
                return null;
            }
        } else {
            // With keepEmpty set, "a,,b" yields "a", "", "b", because the middle cut is empty.
            String token = source.substring(position, nextIndex);
            position = nextIndex + delimiter.length();
            return token;
        }
    }

    public boolean hasNext() {
        return hasMoreTokens();
    }

    public String next() {
        return nextToken();
    }

    public void setKeepEmpty(boolean keepEmpty) {
        this.keepEmpty = keepEmpty;
    }

    public boolean isKeepEmpty() {
        return keepEmpty;
    }
}
