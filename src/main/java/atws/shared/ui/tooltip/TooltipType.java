package atws.shared.ui.tooltip;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import atws.shared.persistent.UserPersistentStorage;

/**
 * The one-time tooltips. Each is shown until the user has seen it once; the types seen are kept in
 * the user's storage. DUMMY marks ad hoc tooltips, which are never recorded.
 */
public enum TooltipType {
    DUMMY(false),
    ALERTS_NEW_FLOW(true),
    HOT_NEWS(true),
    CHART_TRADER(true),
    TAPPABLE_COLUMN_INTRO(true),
    TAPPABLE_COLUMN_INFO(true),
    LOGIN_PAPER_LIVE(true),
    WATCHLIST_LIBRARY(true),
    ACCOUNT_MENU_INTRODUCTION(true),
    MFUND_EXCHANGE_AD(true),
    PROTECT_POSITION(true),
    PRESET_ERROR_HELP(true),
    ODD_LOT_NBBO_RIBBON(true),
    PREDICTION_MARKETS_EXCHANGE(true),
    SIMPLIFIED_WATCHLIST(true);

    private static final String SEPARATOR = ",";

    private final boolean m_recorded;

    TooltipType(boolean recorded) {
        m_recorded = recorded;
    }

    /**
     * Whether the user has already seen this tooltip.
     */
    public boolean isShown() {
        if (!m_recorded) {
            return false;
        }
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null && shownTypes(storage).contains(name());
    }

    public boolean shouldBeShown() {
        return !isShown();
    }

    /**
     * A one-time tooltip goes away on a configuration change and is not shown again by itself.
     */
    public boolean hideOnConfigurationChange() {
        return m_recorded;
    }

    public void saveAsShown() {
        saveAsShown(this);
    }

    public static void saveAsShown(TooltipType type) {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            saveAsShown(type, storage);
        }
    }

    public static void saveAsShown(TooltipType type, UserPersistentStorage storage) {
        if (!type.m_recorded) {
            return;
        }
        Set<String> shown = shownTypes(storage);
        if (shown.add(type.name())) {
            storage.setShownTooltips(String.join(SEPARATOR, shown));
        }
    }

    private static Set<String> shownTypes(UserPersistentStorage storage) {
        Set<String> shown = new LinkedHashSet<>();
        String stored = storage.getShownTooltips();
        if (stored != null && !stored.isEmpty()) {
            shown.addAll(Arrays.asList(stored.split(SEPARATOR)));
        }
        return shown;
    }
}
