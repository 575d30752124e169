package utils;

public abstract class StringTokenUtils {
    /**
     * The pieces between the delimiters: "1,250.00 USD" split at " " gives [1,250.00, USD].
     * A trailing delimiter adds no empty piece.
     */
    public static StringList split(String str, String delimiter) {
        StringList result = new StringList();
        int start = 0;
        while (start < str.length()) {
            int next = str.indexOf(delimiter, start);
            if (next == -1) {
                result.addString(str.substring(start));
                break;
            }
            result.addString(str.substring(start, next));
            start = next + delimiter.length();
        }
        return result;
    }
}
