package app.fix;

/**
 * One field of a received message: its tag and its text value, in wire order.
 */
public class LineEntry {

    public final int tag;
    public final String value;

    public LineEntry(int tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getTagId() {
        return tag;
    }

    public int getFixId() {
        return tag;
    }

    public int getKey() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return tag + "=" + value;
    }
}
