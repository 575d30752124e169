package app.fix;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields of a received message by tag. A tag that occurs once maps to its String value; a
 * repeated tag maps to the List of its values in wire order. The fields are also kept in wire
 * order (getMessages), so repeating groups can be split.
 */
public class Message2 extends FixIntMap {

    public final List<LineEntry> entries = new ArrayList<>();

    public Message2() {
    }

    /** Parses a FIX body (see FixUtils.parse). */
    public Message2(String text) {
        FixUtils.parse(text, this::addValue);
    }

    /** Fields of the given entries. */
    public Message2(List<LineEntry> lines) {
        for (LineEntry e : lines) {
            addValue(e.getTag(), e.getValue());
        }
    }

    /**
     * Adds one field: a second value of a tag turns its entry into a list.
     */
    @SuppressWarnings("unchecked")
    public final void addValue(int tag, String value) {
        String v = value != null ? value : "";
        entries.add(new LineEntry(tag, v));
        Integer key = tag;
        Object old = get(key);
        if (old == null) {
            put(key, v);
        } else if (old instanceof List) {
            ((List) old).add(v);
        } else {
            List list = new ArrayList();
            list.add(old);
            list.add(v);
            put(key, list);
        }
    }

    /** All values of the tag in wire order; empty when absent. */
    public List getValues(Integer key) {
        return getListByKey(key);
    }

    public List getAll(int key) {
        return getList(key);
    }

    /** Value of the tag; the first one when it repeats. */
    public String getValue(Integer key) {
        return getStringByKey(key);
    }

    /** The fields in wire order. */
    public List<LineEntry> getMessages() {
        return entries;
    }
}
