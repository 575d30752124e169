/*
 * Trigger methods for alerts, each pairing an integer key with a localized display name that
 * toString returns. getByKey searches the ALL list and falls back to NONE when nothing matches.
 */
package alerts;

import static app.strings.LocalizedStrings.*;

public enum AlertTriggerMethod {
    NONE(-1, getString(noneMethod)),
    DEFAULT( 0, getString(defaultMethod)),
    DOUBLE_BIDASK(1, getString(doubleBidAsk)),
    LAST(2, getString(lastPrice)),
    DOUBLE_LAST(3, getString(doubleLastPrice)),
    BID_ASK(4, getString(bidAsk)),
    LAST_OR_BIDASK(7, getString(lastPriceOrBidask)),
    MIDPOINT(8, getString(midPoint))
    ;

    /**
     * ALL leaves out NONE, so getAll never offers it. Its order also differs from the declaration
     * order, with BID_ASK ahead of DOUBLE_BIDASK.
     */
    private static final AlertTriggerMethod[] ALL = new AlertTriggerMethod[]{
            DEFAULT, LAST, DOUBLE_LAST, BID_ASK, DOUBLE_BIDASK, LAST_OR_BIDASK, MIDPOINT
    };
    private final Integer m_key;
    private final String m_displayName;


    AlertTriggerMethod(Integer key, String displayName) {
        m_key = key;
        m_displayName = displayName;
    }

    public static AlertTriggerMethod[] getAll(){
        // Returns the shared array itself, so any change a caller makes to it is seen by every
        // later caller.
        return ALL;
    }

    public static AlertTriggerMethod getByKey(Integer key){
        for(AlertTriggerMethod value : ALL){
            // No key is null, so a null argument finds no match. An unknown key such as 5 or -1
            // also yields NONE.
            if (value.key().equals(key))
                return value;
        }
        return NONE;
    }


    public String displayName() {
        return m_displayName;
    }

    public Integer key() {
        return m_key;
    }

    @Override
    public String toString() {
        return displayName();
    }
}
