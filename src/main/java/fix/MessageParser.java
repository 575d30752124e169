package fix;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits the raw data of a list reply ("tag=value" fields separated by SOH, as in a message
 * body) into items: a new item starts at each occurrence of the item's first tag.
 */
public abstract class MessageParser {

    public static List<MessageItem> parseItems(final int firstTag, String data) {
        final List<MessageItem> items = new ArrayList<>();
        FixUtils.parse(data, new FixUtils.TagHandler() {
            MessageItem current;

            @Override
            public void onTag(int tag, String val) {
                if (tag == firstTag) {
                    current = new MessageItem();
                    items.add(current);
                }
                if (current != null) { // the fields before the first item are the message's own
                    current.put(tag, val);
                }
            }
        });
        return items;
    }

    /**
     * The values of the given tags in the data, in wire order; with distinct, each value once.
     */
    public static List<String> parseValues(final int[] tags, String data, boolean distinct) {
        final List<String> values = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        FixUtils.parse(data, new FixUtils.TagHandler() {
            @Override
            public void onTag(int tag, String val) {
                for (int t : tags) {
                    if (t == tag && (!distinct || seen.add(val))) {
                        values.add(val);
                        return;
                    }
                }
            }
        });
        return values;
    }
}
