package commands;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command whose replies carry a JSON body (JSON_PAYLOAD). A reply without one reads as an
 * empty object; an unreadable one is a failure.
 */
public abstract class CommandCallback extends BaseCommand {

    @Override
    public void onMessage(AlertMessage message) {
        String json = AlertFieldIds.JSON_PAYLOAD.getString(message);
        JSONObject body;
        try {
            body = StringUtils.isNotEmpty(json) ? new JSONObject(json) : new JSONObject();
        } catch (JSONException e) {
            onFail("unreadable JSON reply: " + e.getMessage());
            return;
        }
        onReceive(body, message);
    }

    public abstract void onReceive(JSONObject json, AlertMessage message);
}
