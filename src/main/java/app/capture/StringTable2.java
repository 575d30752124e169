/*
 * Lazily turns a fixed byte array into a string table. The first getString call decodes it with
 * OrderParamCallbacks and splits the result on newlines, and later calls read the cached array.
 */
package app.capture;

public abstract class StringTable2 {
    public static String[] strings;

    // Decodes the table once on first access.
    public static String getString(int index) {
        if (strings == null) {

            byte[] bytes = new byte[]{
                    35, 65, 43, 22, 38, 82, 42, 50, 4, 118, 16, 8, 55, 105, 18, 68, 81, 4, 70, 31, 9, 50, 75, 47,
                    31, 1, 111, 27, 40, 54, 82, 36, 16, 113, 10, 92, 73, 28, 94, 7, 17, 42, 82, 45, 29, 29, 102, 3,
                    60, 74, 107, 15, 54, 70, 64, 69, 1, 6, 39, 93, 107, 28, 6};
            String decoded = new OrderParamCallbacks(925577585).decode(bytes);
            // Entries are newline-separated, so index n picks the (n+1)th line; an index past the
            // last line throws ArrayIndexOutOfBoundsException.
            strings = decoded.split("\n");

        }

        return strings[index];
    }
}
