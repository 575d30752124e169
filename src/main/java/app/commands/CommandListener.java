package app.commands;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A callback that stays registered for further messages after the first one (a subscription),
 * rather than being dropped once answered. Its messages may carry a JSON body.
 */
public interface CommandListener extends DataCallback {

    /**
     * A message with a JSON_PAYLOAD goes to handleCommand; others on to onReply.
     */
    default void onCommand(AlertMessage message) {
        String json = AlertFieldIds.JSON_PAYLOAD.getString(message);
        if (StringUtils.isNotEmpty(json)) {
            try {
                handleCommand(new JSONObject(json), message);
                return;
            } catch (JSONException e) {
                CommonUtils2.logError(getName() + ": JSON payload not readable: " + e.getMessage());
            }
        }
        onReply(message);
    }

    default void handleCommand(JSONObject body, AlertMessage header) {
        onReply(header);
    }

    /**
     * A text the server sent instead of data; by default logged.
     */
    default void onMessage(String text) {
        CommonUtils2.logWithFlag(getName() + ": " + text, true);
    }

    default void parseAndPublish(AlertMessage message) {
        onReply(message);
    }

    /**
     * An update of the item under key.
     */
    default void onUpdate(String key, AlertMessage message) {
        onKey(key);
        onReply(message);
    }

    default void onKey(String key) {
        CommonUtils2.logDebug(getName() + ": update of " + key);
    }

    /**
     * A listener that says when it has had all it waits for; it is then dropped.
     */
    interface CompletableCommand {
        boolean isComplete();
    }

    interface Listener extends CommandListener, CompletableCommand {
        boolean isDone();

        @Override
        default boolean isComplete() {
            return isDone();
        }
    }

    /**
     * A listener that is also told of text-only answers (a status instead of data).
     */
    interface Callback extends Listener {
        default void onSuccess(String text, AlertMessage message) {
            onMessage(text);
        }
    }
}
