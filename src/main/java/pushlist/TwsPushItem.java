package pushlist;

import app.model.ColumnItem;

/**
 * One push message of the push list: its id, title, text and arrival time. A row opens to show
 * the whole text; reading it marks it read.
 */
public class TwsPushItem extends ColumnItem {
    private final String id;
    private final String title;
    private final String message;
    private final long timestamp;
    private boolean unread;

    public TwsPushItem(String id, String title, String message, long timestamp, boolean unread) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.unread = unread;
        setName(title);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isUnread() {
        return unread;
    }

    public void markRead() {
        unread = false;
    }

    /**
     * Opening a message reads it.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        if (expanded) {
            markRead();
        }
    }

    @Override
    public String toString() {
        return "TwsPushItem(id=" + id + ", title=" + title + ", unread=" + unread + ")";
    }
}
