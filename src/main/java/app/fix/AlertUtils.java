package app.fix;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import utils.ColumnBinding;
import utils.PipeVector;
import utils.StringVector;

/**
 * Reading received messages: parsing a body into fields and cutting the fields (kept in wire
 * order) into repeating groups. A group starts at a field whose tag is one of the start tags (or
 * that a matcher accepts) and runs up to the next start; fields before the first start form a
 * leading group that is kept only when asked for.
 */
public abstract class AlertUtils {

    /** Accepts the tags of the fields to keep or to start a row with. */
    public interface TagMatcher {
        boolean matches(int tag);
    }

    /** Tells whether a field of the tag starts a new group. */
    public interface GroupMatcher {
        boolean isGroupStart(int tagId);
    }

    public static Message2 parse(String text) {
        return new Message2(text);
    }

    public static Message2 parseMessage(String text) {
        return new Message2(text);
    }

    /** The fields of the body with the values of each tag as a list in wire order (a multi-valued message). */
    public static Message2 toMessage(String text) {
        Message2 m = new Message2(text);
        for (Object key : new ArrayList<>(m.keySet())) {
            m.put(key, new ArrayList<>(m.getValues((Integer) key)));
        }
        return m;
    }

    /** The fields of the body by tag, each tag's values as a PipeVector in wire order. */
    public static Hashtable parseFields(String text) {
        Hashtable table = new Hashtable();
        for (LineEntry e : new Message2(text).getMessages()) {
            PipeVector values = (PipeVector) table.get(e.getTag());
            if (values == null) {
                values = new PipeVector();
                table.put(e.getTag(), values);
            }
            values.add(e.getValue());
        }
        return table;
    }

    /** All values of the tag in the body, in wire order. */
    public static List getValues(int tag, String text) {
        return new Message2(text).getList(tag);
    }

    /** All values of the tag among the fields, in wire order. */
    public static PipeVector findAll(int tag, List lines) {
        PipeVector result = new PipeVector();
        for (Object o : lines) {
            LineEntry e = (LineEntry) o;
            if (e.getTag() == tag) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    public static List findAllByField(int tag, String text) {
        return findAll(tag, new Message2(text).getMessages());
    }

    /** True when a field of the type is among the fields. */
    public static boolean containsField(List lines, AlertFieldIds.AlertFieldType type) {
        int tag = type.getTag();
        for (Object o : lines) {
            if (((LineEntry) o).getTag() == tag) {
                return true;
            }
        }
        return false;
    }

    /** Every tag with all its values, as StringVectors in wire order. */
    public static Hashtable toFieldTable(Message2 fields) {
        Hashtable table = new Hashtable();
        for (LineEntry e : fields.getMessages()) {
            Integer key = e.getTag();
            StringVector values = (StringVector) table.get(key);
            if (values == null) {
                values = new StringVector();
                table.put(key, values);
            }
            values.addString(e.getValue());
        }
        return table;
    }

    /**
     * Cuts the fields into groups (lists of LineEntry) at the fields the matcher accepts.
     */
    public static List groupLines(GroupMatcher matcher, String text, boolean keepLeading) {
        return group(matcher, new Message2(text).getMessages(), keepLeading);
    }

    public static List parseTagGroups(int[] startTags, String text, boolean keepLeading) {
        return group(matcherOf(startTags), new Message2(text).getMessages(), keepLeading);
    }

    /** Groups of the body as Message2, leading fields dropped. */
    public static List parseGroups(int[] startTags, String text) {
        return toMessages(group(matcherOf(startTags), new Message2(text).getMessages(), false));
    }

    public static PipeVector findLineGroups(int[] startTags, List lines, boolean keepLeading) {
        PipeVector result = new PipeVector();
        for (Object g : group(matcherOf(startTags), lines, keepLeading)) {
            result.add(g);
        }
        return result;
    }

    public static PipeVector splitFields(int[] startTags, String text, boolean keepLeading) {
        return findLineGroups(startTags, new Message2(text).getMessages(), keepLeading);
    }

    public static List<Message2> splitRecords(int[] startTags, String text) {
        return parseGroups(startTags, text);
    }

    public static List<Message2> split(int[] startTags, String text) {
        return parseGroups(startTags, text);
    }

    /** Rows (lists of LineEntry) starting at fields the matcher accepts. */
    public static List collectRows(final TagMatcher matcher, String text, boolean keepLeading) {
        return group(new GroupMatcher() {
            @Override
            public boolean isGroupStart(int tagId) {
                return matcher.matches(tagId);
            }
        }, new Message2(text).getMessages(), keepLeading);
    }

    /** Records (Message2) starting at one of the tags. */
    public static PipeVector filterRecords(int[] startTags, List lines) {
        PipeVector result = new PipeVector();
        result.addAll(toMessages(group(matcherOf(startTags), lines, false)));
        return result;
    }

    /**
     * Records that hold at least one bound field, as messages of the known fields. A record
     * ends where a field of its tags repeats.
     */
    public static PipeVector filterRecords(List lines, PipeVector bindings) {
        Set<Integer> bound = new HashSet<>();
        for (Object b : bindings) {
            bound.add(((ColumnBinding) b).source.getTag());
        }
        PipeVector result = new PipeVector();
        for (List<LineEntry> record : records(lines)) {
            boolean hasBound = false;
            for (LineEntry e : record) {
                hasBound |= bound.contains(e.getTag());
            }
            if (hasBound) {
                result.add(toFixMessage(record));
            }
        }
        return result;
    }

    public static PipeVector filter(List lines, PipeVector bindings) {
        return filterRecords(lines, bindings);
    }

    /**
     * The response's fields cut into messages, each starting at a field of the tag; fields
     * before the first such field are dropped.
     */
    public static List getFieldsByTag(int startTag, FixMessage response) {
        return findMessages(startTag, response);
    }

    public static List<FixMessage> findMessages(int startTag, FixMessage message) {
        List<FixMessage> result = new ArrayList<>();
        FixMessage current = null;
        for (Object o : message.getFields()) {
            PortfolioChild field = (PortfolioChild) o;
            if (field == null) {
                continue;
            }
            if (field.getTag() == startTag) {
                current = new FixMessage(message.getMsgType());
                result.add(current);
            }
            if (current != null) {
                current.addField(field);
            }
        }
        return result;
    }

    public static GroupMatcher matcherOf(final int[] startTags) {
        return new GroupMatcher() {
            @Override
            public boolean isGroupStart(int tagId) {
                for (int t : startTags) {
                    if (t == tagId) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Cuts lines into lists at the starts the matcher reports.
     */
    public static List group(GroupMatcher matcher, List lines, boolean keepLeading) {
        List groups = new ArrayList();
        List current = null;
        for (Object o : lines) {
            LineEntry e = (LineEntry) o;
            if (matcher.isGroupStart(e.getTag())) {
                current = new PipeVector();
                groups.add(current);
            } else if (current == null) {
                if (!keepLeading) {
                    continue;
                }
                current = new PipeVector();
                groups.add(current);
            }
            current.add(e);
        }
        return groups;
    }

    public static List toMessages(List groups) {
        List<Message2> messages = new ArrayList<>();
        for (Object g : groups) {
            messages.add(new Message2((List<LineEntry>) g));
        }
        return messages;
    }

    /** Records of the lines: a new record begins where a tag of the current one repeats. */
    public static List<List<LineEntry>> records(List lines) {
        List<List<LineEntry>> result = new ArrayList<>();
        List<LineEntry> current = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Object o : lines) {
            LineEntry e = (LineEntry) o;
            if (e.getTag() == com.connection.fix.FixUtils.MSG_TYPE_TAG) {
                continue;
            }
            if (!seen.add(e.getTag())) {
                result.add(current);
                current = new ArrayList<>();
                seen.clear();
                seen.add(e.getTag());
            }
            current.add(e);
        }
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }

    /** A message of the known fields of the lines; unknown tags are left out. */
    public static FixMessage toFixMessage(List<LineEntry> lines) {
        FixMessage msg = new FixMessage("?");
        for (LineEntry e : lines) {
            AlertFieldIds.AlertFieldType type = AlertFieldIds.findType(e.getTag());
            if (type != null) {
                msg.addField(type.create(e.getValue()));
            }
        }
        return msg;
    }
}
