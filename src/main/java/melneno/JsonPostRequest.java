/*
 * Builds a message of type "JP" that carries a JSON body and a URL, plus an optional web app name.
 * The create method gives each message a fresh id. When wrapping is enabled, values passed to
 * formatValue go through buildDebugString instead of being returned as they are.
 */
package melneno;

import app.xml.tags.AlertFieldIds;
import app.fix.FixMessage;

public class JsonPostRequest extends FixMessage {

    public final boolean wrapEnabled;

    public JsonPostRequest(boolean wrapEnabled) {
        super("JP");
        this.wrapEnabled = wrapEnabled;
    }

    public static JsonPostRequest create(String webAppName, String url, String json, boolean wrapEnabled) {
        JsonPostRequest o = new JsonPostRequest(wrapEnabled);
        o.addNewId();
        o.addField(AlertFieldIds.DATA.withValue(json));
        o.addField(AlertFieldIds.URL.withValue(url));
        // When the name is null the field is left out rather than sent empty.
        if (webAppName != null)
            o.addField(AlertFieldIds.WEB_APP_NAME.withValue(webAppName));

        return o;
    }

    /**
     * Wraps the value when wrapping is enabled
     */
    @Override
    public String formatValue(String value) {
        return wrapValues() ? buildDebugString(value) : value;
    }

    @Override
    public boolean wrapValues() {
        return wrapEnabled;
    }

}
