package feature.fyi.lib.model;

/**
 * An FYI notification as the lists hold it: its id and whether the user has read it.
 */
public class FYINotification {
    private final String id;
    private boolean read;
    private String title;
    private String content;
    private long date;
    private boolean html;

    public FYINotification(String id, boolean read) {
        this.id = id;
        this.read = read;
    }

    /**
     * A notification as the server lists it: its title, its text (HTML when html is set) and when
     * it was sent (milliseconds).
     */
    public FYINotification(String id, boolean read, String title, String content, long date, boolean html) {
        this(id, read);
        this.title = title;
        this.content = content;
        this.date = date;
        this.html = html;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }

    public boolean isHtml() {
        return html;
    }

    @Override
    public String toString() {
        return "FYINotification[" + id + ", read=" + read + ", " + title + "]";
    }

    public String getId() {
        return id;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
