/*
 * Alert condition kinds, each carrying an integer key, a display name, a header string and a
 * supported flag. The names come from localized strings, except the two MTA kinds, which use
 * literal text. getAllTypes returns all nine constants in ALL order. getAllSupportedTypes returns
 * the four built with supported true. getByKey scans ALL and gives null for an unknown key.
 * toString returns the display name.
 */
package alerts;

import static app.strings.LocalizedStrings.*;

public enum ConditionType {

    CONDITION_PRICE(1, getString(thePriceOf), getString(priceAlert), true),
    CONDITION_UNKNOWN(2, getString(unknownCondition), getString(unknownCondition), false),
    CONDITION_TIME(3, getString(atDateTime), getString(dateAndTime), true),
    CONDITION_MARGIN(4, getString(myMarginCushionIs),  getString(marginCushionMta), true),
    CONDITION_TRADE(5, getString(anInstrumentIsTraded),  getString(instrumentTraded), true),
    CONDITION_VOLUME(6, getString(volumeCondition), getString(volumeCondition), false),
    CONDITION_PERCENT_CHANGE(7, getString(percentChange), getString(percentChange), false),
    MTA_POSITION_NOTIFY(8, "MTA position", "MTA position", false),
    MTA_DAILY_PNL_NOTIFY(9, "MTA account", "MTA Daily PNL",
            false);

    public static final String OPERATOR_LESS_OR_EQUALS = "<=";
    public static final String OPERATOR_MORE_OR_EQUALS = ">=";

    /**
     * Lists every constant, but not in declaration order: TRADE comes before MARGIN and daily PNL
     * before position. Callers of getAllTypes see this order.
     */
    private static final ConditionType[] ALL = new ConditionType[]{
            CONDITION_PRICE,
            CONDITION_UNKNOWN,
            CONDITION_TIME,
            CONDITION_TRADE,
            CONDITION_MARGIN,
            CONDITION_VOLUME,
            MTA_DAILY_PNL_NOTIFY,
            MTA_POSITION_NOTIFY,
            CONDITION_PERCENT_CHANGE
    };


    /**
     * Kept by hand, apart from the supported flag. It currently matches the four constants built
     * with true, so adding or reflagging a constant means updating both.
     */
    private static final ConditionType[] SUPPORTED = new ConditionType[]{CONDITION_PRICE, CONDITION_TRADE,
            CONDITION_MARGIN, CONDITION_TIME
    };

    public static ConditionType[] getAllSupportedTypes() {
        return SUPPORTED;
    }

    public static ConditionType[] getAllTypes() {
        return ALL;
    }

    /**
     * Linear scan over ALL. A key with no constant, such as 10 or 0, returns null, so callers must
     * check the result.
     */
    public static ConditionType getByKey(int key) {
        for (ConditionType type : ALL) {
            if (type.key() == key)
                return type;
        }
        return null;
    }

    private final int m_key;
    private final String m_displayName;
    private final String m_conditionHeader;
    private final boolean m_supported;

    ConditionType(int key, String displayName, String conditionHeader, boolean supported) {
        m_key = key;
        m_displayName = displayName;
        m_conditionHeader = conditionHeader;
        m_supported = supported;
    }

    public String conditionHeader() {
        return m_conditionHeader;
    }

    public String displayName() {
        return m_displayName;
    }

    public int key() {
        return m_key;
    }

    public boolean supported() {
        return m_supported;
    }

    @Override
    public String toString() {
        return displayName();
    }
}
