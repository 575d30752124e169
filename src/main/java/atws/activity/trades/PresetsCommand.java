/*
 * Builds the handshake payload for the presets page by adding optional fields to the root JSON;
 * with exchange "X" and the flag on, addPayload writes {"CEX":"X","PRSTS":{"OPIM":true}}, and with
 * a null exchange and the flag off it adds nothing.
 */
package atws.activity.trades;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.StringUtils;

import melneno.WebAppHandshake;

public class PresetsCommand extends WebAppHandshake {

    public final String exchange;
    public final boolean opimEnabled;

    public PresetsCommand(String tab, String exchange, boolean opimEnabled) {
        super(tab, null);
        this.exchange = exchange;
        this.opimEnabled = opimEnabled;
    }

    @Override
    public void addPayload(JSONObject rootNode) throws JSONException {
        if (StringUtils.isNotNull(exchange)) {
            rootNode.put("CEX", exchange);
        }

        if (opimEnabled) {
            JSONObject presetsObject = new JSONObject();
            presetsObject.put("OPIM", true);
            rootNode.put("PRSTS", presetsObject);
        }
    }
}
