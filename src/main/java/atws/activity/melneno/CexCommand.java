/*
 * Handshake command with an optional CEX value: addPayload writes it under the "CEX" key only when
 * non-null, and otherwise leaves the payload untouched.
 */
package atws.activity.melneno;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;

public class CexCommand extends WebAppHandshake {
    public final String cex;

    public CexCommand(String monitorId, String resumeId, String cex) {
        super(monitorId, resumeId);
        this.cex = cex;
    }

    @Override
    public void addPayload(JSONObject p) throws JSONException {
        if (cex != null) {
            p.put("CEX", cex);
        }
    }
}
