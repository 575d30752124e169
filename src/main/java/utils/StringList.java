package utils;

/**
 * A list of strings read by position.
 */
public class StringList extends StringVector {
    public String getItem(int i) {
        return getString(i);
    }
}
