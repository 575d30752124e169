package config;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import messaging.MessageFields;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * The server's answer to a configuration request: the settings it now holds, as JSON in the
 * jsonData field of the reply (the same form the request sends them in).
 */
public class ConfigRequests {

    private final Params params;

    public ConfigRequests(AlertMessage message) {
        params = new Params(parse(message.getField(AlertFieldIds.jsonData.id())));
    }

    public Params getParams() {
        return params;
    }

    /**
     * The settings as they travel in a message: their JSON text.
     */
    public static String serialize(MessageFields settings) {
        return settings.toJson().toString();
    }

    private static JSONObject parse(String json) {
        if (StringUtils.isNotEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                CommonUtils2.logError("ConfigRequests: bad settings reply " + json);
            }
        }
        return new JSONObject();
    }

    /**
     * The settings of the reply by key: "pfxo" (IP), "fxp" (FX precise orders), "ipv".
     */
    public static class Params {
        private final JSONObject json;

        public Params(JSONObject json) {
            this.json = json;
        }

        public boolean isIpEmpty() {
            return !json.has("pfxo");
        }

        public boolean hasFx() {
            return json.has("fxp");
        }

        public boolean hasIpv() {
            return json.has("ipv");
        }

        public boolean getBoolean(String key) {
            return json.optBoolean(key);
        }

        public String getString(String key) {
            return json.optString(key, null);
        }
    }
}
