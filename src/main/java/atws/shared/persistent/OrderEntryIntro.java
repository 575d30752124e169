package atws.shared.persistent;

import atws.app.R;

/**
 * The introductions of order entry features (OCA orders, conditional orders, odd lot NBBO): a panel
 * shown until the user closes it, and a "new" badge on the feature's button until it is used.
 */
public enum OrderEntryIntro {
    OCA(R.string.OCA_INTRO_TITLE, R.string.OCA_INTRO_TEXT),
    CONDITIONAL_ORDERS(R.string.CONDITIONAL_ORDERS_INTRO_TITLE, R.string.CONDITIONAL_ORDERS_INTRO_TEXT),
    ODD_LOT_NBBO(R.string.ODD_LOT_NBBO_INTRO_TITLE, R.string.ODD_LOT_NBBO_INTRO_TEXT);

    private final int m_titleRes;
    private final int m_textRes;

    OrderEntryIntro(int titleRes, int textRes) {
        m_titleRes = titleRes;
        m_textRes = textRes;
    }

    /**
     * Users who start fresh (not upgrading) know the features from the start: their intros and
     * badges begin closed. Upgrading users keep them until they close them.
     */
    public static void initDefaults(boolean isUpgradeUser) {
        if (isUpgradeUser) {
            return;
        }
        for (OrderEntryIntro intro : values()) {
            if (!ConfigStorage.instance.contains(intro.closedKey())) {
                intro.close();
                intro.hideNewBadge();
            }
        }
    }

    private String closedKey() {
        return "ORDER_ENTRY_INTRO_CLOSED_" + name();
    }

    private String badgeKey() {
        return "ORDER_ENTRY_INTRO_BADGE_HIDDEN_" + name();
    }

    public int titleRes() {
        return m_titleRes;
    }

    public int textRes() {
        return m_textRes;
    }

    public boolean canBeShown() {
        return !ConfigStorage.instance.getBoolean(closedKey(), false);
    }

    public void close() {
        ConfigStorage.instance.putBoolean(closedKey(), true);
    }

    public boolean badgeCanBeShown() {
        return !ConfigStorage.instance.getBoolean(badgeKey(), false);
    }

    public void hideNewBadge() {
        ConfigStorage.instance.putBoolean(badgeKey(), true);
    }
}
