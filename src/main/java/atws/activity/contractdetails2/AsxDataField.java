package atws.activity.contractdetails2;

import app.logging.StringUtils;

import atws.app.R;

import control.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of the ASX product data of a record (tag 477, a JSON object): each field reads its key.
 */
public enum AsxDataField {
    SYMBOL("symbol", R.string.SYMBOL, 0),
    EXCHANGE("exchange", R.string.EXCHANGE, 0),
    TRADING_CLASS("tradingClass", R.string.TRADING_CLASS, 0),
    MULTIPLIER("multiplier", R.string.MULTIPLIER, R.string.ASX_MULTIPLIER_TOOLTIP);

    private final String m_key;
    private final int m_labelResourceId;
    private final int m_tooltip;

    AsxDataField(String key, int labelResourceId, int tooltip) {
        m_key = key;
        m_labelResourceId = labelResourceId;
        m_tooltip = tooltip;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /** The tooltip text resource of the field, 0 when it has none. */
    public int getTooltip() {
        return m_tooltip;
    }

    /** Empty when the record has no ASX data, the data is not JSON or lacks the key. */
    public String value(Record record) {
        String data = record.asxData();
        if (StringUtils.isEmpty(data)) {
            return "";
        }
        try {
            return new JSONObject(data).optString(m_key, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
