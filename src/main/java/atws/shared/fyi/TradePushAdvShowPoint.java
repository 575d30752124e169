package atws.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.logging.StringUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.PermissionsManager;
import app.fyi.config.FYIConfiguration;
import utils.CommonUtils2;

/**
 * The places where the trade push notifications offer is shown. Each place shows it once: the
 * choice (enable or not now) is remembered in the config storage.
 */
public enum TradePushAdvShowPoint {
    POST_TRADE("post_trade"),
    IMPACT_TRADES("impact_trades");

    private final String m_codeName;

    TradePushAdvShowPoint(String codeName) {
        m_codeName = codeName;
    }

    public static TradePushAdvShowPoint byCodeName(String codeName) {
        for (TradePushAdvShowPoint point : values()) {
            if (StringUtils.areEqual(point.m_codeName, codeName)) {
                return point;
            }
        }
        return null;
    }

    public String codeName() {
        return m_codeName;
    }

    private String storageKey() {
        return "TRADE_PUSH_ADV_SHOWN_" + m_codeName;
    }

    public boolean isShown() {
        return ConfigStorage.instance.getBoolean(storageKey(), false);
    }

    public void markAsShown() {
        ConfigStorage.instance.putBoolean(storageKey(), true);
    }

    /**
     * The user put the offer off: it stays hidden at this place.
     */
    public void processNotNowChoice(Fragment fragment) {
        markAsShown();
        CommonUtils2.logWithFlag("TradePushAdvShowPoint." + m_codeName + ": declined in " + fragment, true);
    }

    /**
     * Trade push was switched on: the notifications need the system permission as well.
     */
    public void processEnabledChoice(FYIConfiguration configuration, Activity activity) {
        CommonUtils2.logWithFlag("TradePushAdvShowPoint." + m_codeName + ": enabled " + configuration, true);
        if (!PermissionsManager.hasNotificationsPermission(activity)) {
            PermissionsManager.requestNotificationsPermissionIfNeeded(activity);
        }
    }
}
