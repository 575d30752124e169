/*
 * Lists the attach choices (none, profit taker, stop loss, bracket), each with a fixed key and a
 * display string. The display string is looked up from resources once, when the enum constants are
 * created. get maps either the key or that display string back to a constant.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import resources.AndroidResources;

import app.resources.StringIds;

public enum AttachOrderType {
    NONE("none", StringIds.none),
    PROFIT_TAKER("profit_taker", StringIds.profit_taker),
    STOP_LOSS("stop_loss", StringIds.stop_loss),
    BRACKET("bracket", StringIds.bracket);

    private String m_key;
    private String m_string;

    AttachOrderType(String key, int stringId) {
        m_key = key;
        m_string = AndroidResources.getString(stringId);
    }

    public String key() {
        return m_key;
    }

    public String string() {
        return m_string;
    }

    /**
     * Matches the key first and then the localized string, so text from the UI and stored keys
     * both resolve; empty or unknown input yields null.
     */
    public static AttachOrderType get(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        for (AttachOrderType type : values()) {
            if (type.key().equals(value) || type.string().equals(value)) {
                return type;
            }
        }

        return null;
    }
}
