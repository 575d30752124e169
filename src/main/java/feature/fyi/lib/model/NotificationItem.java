package feature.fyi.lib.model;

/**
 * A stored FYI notification that the intro manager counts and filters.
 */
public class NotificationItem extends FYINotification {
    public NotificationItem(String id, boolean read) {
        super(id, read);
    }
}
