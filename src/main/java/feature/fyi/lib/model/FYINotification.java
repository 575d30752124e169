package feature.fyi.lib.model;

/**
 * An FYI notification as the lists hold it: its id and whether the user has read it.
 */
public class FYINotification {
    private final String id;
    private boolean read;

    public FYINotification(String id, boolean read) {
        this.id = id;
        this.read = read;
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
