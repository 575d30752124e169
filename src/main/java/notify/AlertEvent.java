package notify;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the server sends while the user works, shown in the async message dialog: id, title,
 * text, an optional link (URL) and button text (SECONDARY_TEXT), and flags (FLAGS bits): 1 persistent (stays until
 * acknowledged), 2 requires an action, 4 stackable with other messages, 8 replaceable by a newer
 * message of the same id, 16 "don't show again" checked by default (32: the check box is offered).
 */
public class AlertEvent {

    public static final long PERSISTENT = 1;
    public static final long REQUIRES_ACTION = 2;
    public static final long STACKABLE = 4;
    public static final long REPLACEABLE = 8;
    public static final long CHECKED_BY_DEFAULT = 16;
    public static final long HAS_CHECK_BOX = 32;

    public final String id;
    public final String title;
    public final String text;
    public final String link;
    public final String buttonText;
    public final long flags;
    /** The request of the web query (CQE) that a message requiring action opens, or null. */
    public JSONObject cqeParams;

    public AlertEvent(String id, String title, String text, String link, String buttonText, long flags) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.link = link;
        this.buttonText = buttonText;
        this.flags = flags;
    }

    public static AlertEvent fromMessage(AlertMessage message) {
        Message2 fields = message.getFields();
        Long flags = AlertFieldIds.FLAGS.getValue(fields);
        AlertEvent event = new AlertEvent(AlertFieldIds.MESSAGE_ID.getString(fields), AlertFieldIds.TITLE.getString(fields),
                AlertFieldIds.MESSAGE_TEXT.getString(fields), AlertFieldIds.URL.getString(fields),
                AlertFieldIds.SECONDARY_TEXT.getString(fields), flags != null ? flags : 0L);
        String payload = AlertFieldIds.CQE_JSON_PAYLOAD.getString(fields);
        if (payload != null && !payload.isEmpty()) {
            try {
                event.cqeParams = new JSONObject(payload);
            } catch (JSONException e) {
                utils.CommonUtils2.logError("AlertEvent can't parse CQE_JSON_PAYLOAD: " + payload);
            }
        }
        return event;
    }

    /** The web query (CQE) service of the message: like an order reject, it is named by the id. */
    public String getCqeId() {
        return id;
    }

    public JSONObject getCqeParams() {
        return cqeParams;
    }

    public final boolean hasFlag(long flag) {
        return (flags & flag) == flag;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isPersistent() {
        return hasFlag(PERSISTENT);
    }

    public boolean requiresAction() {
        return hasFlag(REQUIRES_ACTION);
    }

    public boolean isStackable() {
        return hasFlag(STACKABLE);
    }

    public boolean isReplaceable() {
        return hasFlag(REPLACEABLE);
    }

    /** Whether "don't show again" starts checked; null when the message offers no check box. */
    public Boolean getCheckedByDefault() {
        return hasFlag(HAS_CHECK_BOX) ? Boolean.valueOf(hasFlag(CHECKED_BY_DEFAULT)) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlertEvent && id != null && id.equals(((AlertEvent) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AlertEvent[" + id + " " + title + " flags=" + flags + "]";
    }
}
