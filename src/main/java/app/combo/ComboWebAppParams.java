/*
 * Builds the handshake payload for the combo web app from its start parameters. The fields go in
 * one object under "CMB": underlying conid, underlying security type code, symbol, security type,
 * and the optional exchange and sub-type label. In rollover mode it also adds a one-element "ROP"
 * array holding the contract spec and position size.
 */
package app.combo;

import android.util.Pair;

import app.contracts.ComboContract;
import app.logging.StringUtils;

import atws.shared.options.OptionsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;

public class ComboWebAppParams extends WebAppHandshake {

    public final OptionsUtils.WebAppStartParams options;

    public ComboWebAppParams(OptionsUtils.WebAppStartParams _options) {
        super("1", null);
        options = _options;
    }

    @Override
    public void addPayload(JSONObject payload) throws JSONException {
        JSONObject combo = new JSONObject();
        payload.put("CMB", combo);
        combo.put("UCO", options.getUnderlyingContract().getConId());
        combo.put("UST", options.getUnderlyingSecType().getCode());
        combo.put("SMB", options.getSymbol());
        String exchange = options.getUnderlyingContract().getExchange();
        // The exchange and the sub-type label are left out when empty, so the page sees the key
        // missing rather than an empty string.
        if (StringUtils.isNotEmpty(exchange)) {
            combo.put("UEX", exchange);
        }
        combo.put("STY", options.getSecType());
        String subTypeLabel = options.getSubTypeLabel();
        if (StringUtils.isNotEmpty(subTypeLabel)) {
            combo.put("SLG", subTypeLabel);
        }

        Pair<ComboContract, Double> rolloverParams = options.getRolloverParams();
        OptionsUtils.ComboWebAppStartupMode webAppStartupMode = options.getStartupMode();
        // ROP is written only when both conditions hold. ROLLOVER mode without rollover params
        // produces a payload with no ROP at all.
        if (webAppStartupMode == OptionsUtils.ComboWebAppStartupMode.ROLLOVER && rolloverParams != null) {
            JSONArray positions = new JSONArray();
            ComboContract contract = rolloverParams.first;
            double positionSize = rolloverParams.second;
            JSONObject position = new JSONObject();
            position.put("CND", contract.getSpec());
            position.put("POS", positionSize);
            // The array always has exactly one entry here, for example [{"CND": spec, "POS": 3.0}]
            // for a position of 3.
            positions.put(position);
            combo.put("ROP", positions);
        }
    }

}
