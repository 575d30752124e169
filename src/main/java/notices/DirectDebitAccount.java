package notices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A notice to the user: a message (HTML), its kind, an optional title, the actions offered as
 * items (a label and the address it opens), the address the message itself opens and a link shown
 * beside it.
 */
public class DirectDebitAccount {
    private final String message;
    private final String type;
    private final String title;
    private final List<Item> items;
    private final String url;
    private final String linkUrl;

    public DirectDebitAccount(String message, String type, String title, List<Item> items, String url, String linkUrl) {
        this.message = message;
        this.type = type;
        this.title = title;
        this.items = items == null ? Collections.<Item>emptyList() : new ArrayList<>(items);
        this.url = url;
        this.linkUrl = linkUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<Item> getItems() {
        return items;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    @Override
    public String toString() {
        return "Notice[type=" + type + ", items=" + items.size() + "]";
    }

    /**
     * An action of a notice.
     */
    public static class Item {
        private final String label;
        private final String url;

        public Item(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }
}
