package melneno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fix.FixMessage;
import app.logging.StringUtils;

import utils.CommonUtils2;

/**
 * Builds the handshake payload:
 * {"T": "HS", "V": version, "RI": resumeId, "P": {"MID": monitorId, "TI": [...], "STN": {...}}}
 */
public abstract class WebAppHandshake {

    final public String version;
    final public String monitorId;
    final public String resumeId;

    public WebAppHandshake(String version, String monitorId) {
        this.version = version;
        this.monitorId = monitorId;
        // Fixed at construction, so every buildPayload call on this instance sends the same RI.
        this.resumeId = FixMessage.nextId();
    }

    /**
     * override this to add your custom payload attributes
     */
    public abstract void addPayload(JSONObject payload) throws JSONException;
    /**
     * override this to add your TI info for the WebApp
     * @return jsonArray with your info
     */
    public JSONArray getTabInfo() {
        return  null;
    }

    public String buildPayload(String clientStateJson) {
        JSONObject json = new JSONObject();
        try {

            json.put("T", "HS");                  // HandShake
            final String v = this.version;
            if (v != null)
                json.put("V", v);

            // RI is left out when empty.
            if (!StringUtils.isEmpty(this.resumeId))
                json.put("RI", this.resumeId);

            JSONObject payload = new JSONObject();
            if (this.monitorId != null)
                payload.put("MID", this.monitorId);
            // Runs after MID is set, so a subclass can overwrite MID. TI and STN are written
            // afterwards and replace subclass keys of the same name.
            addPayload(payload);
            final JSONArray info = getTabInfo();
            if (info != null)
                payload.put("TI", info);
            // adds the client state, if any
            if (StringUtils.isNotEmpty(clientStateJson))
                payload.put("STN", new JSONObject(clientStateJson));

            json.put("P", payload); // Payload

        } catch (JSONException se) {
            CommonUtils2.logWithFlag("Error creating handshake payload: " + se.getMessage(), true);
            return null;
        }
        return json.toString();
    }
}
