package requests;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import commands.BaseCommand;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The answer to a scanner filters request: its JSON_PAYLOAD holds a JSON array of filters, which the
 * callback gets; a failure or an unreadable payload reaches onFail.
 */
public class FiltersRequest extends BaseCommand {

    public interface Callback {
        void onSuccess(JSONArray filters);

        void onFail(String reason);
    }

    private final Callback callback;

    public FiltersRequest(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(AlertMessage message) {
        String json = AlertFieldIds.JSON_PAYLOAD.getString(message);
        if (StringUtils.isEmpty(json)) {
            callback.onSuccess(new JSONArray());
            return;
        }
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            callback.onFail("unreadable filters: " + e.getMessage());
            return;
        }
        callback.onSuccess(array);
    }

    @Override
    public void onFail(String reason) {
        callback.onFail(reason);
    }
}
