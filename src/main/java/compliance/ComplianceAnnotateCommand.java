/*
 * Turns the compliance annotation reply into a ComplianceAnnotationResponse for a PreviewListener.
 * onSuccess takes the JSON_DATA text, parse reads it field by field, and the listener gets either
 * the result or a one-line error. onFailure sends failure texts straight to the listener's
 * onError. parse is static and reads only with opt* methods, so a missing text field becomes null
 * and a missing row list becomes an empty list.
 */
package compliance;

import app.fix.AlertMessage;
import app.login.BaseCallback;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

import listeners.ComplianceAnnotationResponse;
import listeners.OptionalTextRow;
import listeners.PreviewListener;
import listeners.TextPairRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the compliance annotation request. Its JSON_DATA holds {"title", "topDescription",
 * "tableTitle", "tableRows": [{"title", "subtitle"}], "bottomDescriptionTitle", "bottomDescription",
 * "learnMoreLink", "timelineTitle", "timelineRows": [{"label", "value"}], "tag", "faqContext"}, each
 * part optional. The content goes to the listener; an error, a timeout or an unreadable reply to
 * its onError.
 */
public class ComplianceAnnotateCommand extends BaseCallback {
    private final PreviewListener listener;

    public ComplianceAnnotateCommand(PreviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(String msg) {
        listener.onError(msg);
    }

    @Override
    public void onSuccess(AlertMessage message) {
        String json = AlertFieldIds.JSON_DATA.findValue(message.getFields());
        // A reply with no JSON_DATA is reported as an error rather than parsed as empty content.
        if (json == null) {
            listener.onError("annotation reply without data");
            return;
        }
        try {
            listener.onResult(parse(new JSONObject(json)));
        } catch (JSONException e) {
            listener.onError("annotation reply can't be read: " + e.getMessage());
        }
    }

    public static ComplianceAnnotationResponse parse(JSONObject o) {
        List<TextPairRow> tableRows = new ArrayList<>();
        JSONArray table = o.optJSONArray("tableRows");
        // The null check in the loop condition leaves the list empty when tableRows is absent or
        // not an array. An element that isn't an object is skipped, so [{"title":"A"}, 5] gives
        // one row with title A and subtitle null.
        for (int i = 0; table != null && i < table.length(); i++) {
            JSONObject row = table.optJSONObject(i);
            if (row != null) {
                tableRows.add(new TextPairRow(row.optString("title", null), row.optString("subtitle", null)));
            }
        }
        List<OptionalTextRow> timelineRows = new ArrayList<>();
        JSONArray timeline = o.optJSONArray("timelineRows");
        for (int i = 0; timeline != null && i < timeline.length(); i++) {
            JSONObject row = timeline.optJSONObject(i);
            if (row != null) {
                timelineRows.add(new OptionalTextRow(row.optString("label", null), row.optString("value", null)));
            }
        }
        return new ComplianceAnnotationResponse(o.optString("title", null), o.optString("topDescription", null),
                o.optString("tableTitle", null), tableRows, o.optString("bottomDescriptionTitle", null),
                o.optString("bottomDescription", null), o.optString("learnMoreLink", null),
                o.optString("timelineTitle", null), timelineRows, o.optString("tag", null), o.optString("faqContext", null));
    }
}
