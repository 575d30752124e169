package app.http2;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SimulationFlag;

/**
 * The answer of a CQE service: a message (text, optionally as HTML), a link (URL and label) and
 * flags: no resolution / no explanation offered, don't retry, cacheable, show at login. JSON keys:
 * "text", "html", "url", "label", "no_resolution", "no_explanation", "dont_retry", "cacheable",
 * "show_login_message"; the whole object stays available (getJson).
 */
public class CqeResult implements portfolio.AccountSummary {

    /** Debug switch: every result is shown as offering no resolution. */
    public static final SimulationFlag simulationFlag = new SimulationFlag.OffSimulationFlag("Simulate CQE result without resolution");

    public final String url;
    public final String label;
    public final String message;
    public final String messageHtml;
    public final boolean noResolution;
    public final boolean noExplanation;
    public final boolean cacheable;
    public final boolean showLoginMessage;
    public final JSONObject json;

    public CqeResult(String url, String label, String message, String messageHtml, boolean noResolution, boolean noExplanation,
                     boolean cacheable, boolean showLoginMessage, JSONObject json) {
        this.url = url;
        this.label = label;
        this.message = message;
        this.messageHtml = messageHtml;
        this.noResolution = noResolution;
        this.noExplanation = noExplanation;
        this.cacheable = cacheable;
        this.showLoginMessage = showLoginMessage;
        this.json = json;
    }

    public static CqeResult fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new CqeResult(optText(json, "url"), optText(json, "label"), optText(json, "text"), optText(json, "html"),
                json.optBoolean("no_resolution"), json.optBoolean("no_explanation"), json.optBoolean("cacheable"),
                json.optBoolean("show_login_message"), json);
    }

    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return url;
    }

    public String getLinkUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getLinkCaption() {
        return label;
    }

    public String getLinkTitle() {
        return label;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        return message;
    }

    public String getMessageHtml() {
        return messageHtml != null ? messageHtml : message;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean getShowLoginMessage() {
        return showLoginMessage;
    }

    public boolean noResolution() {
        return noResolution || simulationFlag.isOnOrDefault(false);
    }

    public boolean noExplanation() {
        return noExplanation;
    }

    public boolean dontRetry() {
        return json != null && json.optBoolean("dont_retry");
    }

    public boolean hideMessage() {
        return (message == null || message.isEmpty()) && (messageHtml == null || messageHtml.isEmpty());
    }

    public boolean hideLink() {
        return url == null || url.isEmpty() || noResolution();
    }

    @Override
    public String toString() {
        return "CqeResult[" + label + " " + url + " cacheable=" + cacheable + "]";
    }

    /** The message as the order ticket shows it as its disclaimer (HTML when given). */
    @Override
    public String getDisclaimer() {
        return getMessageHtml();
    }

    /** The value of the result: its url. */
    public String getValue() {
        return url;
    }
}
