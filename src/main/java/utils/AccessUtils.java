/*
 * Static yes/no checks on what the current session may do, each read at call time from Control's
 * auth store and selected account, the permission checker, AllowedFeatures or the app type.
 * Nothing is cached, so each call reflects the current state.
 */
package utils;

import account.Account;
import account.AllocationTarget;
import atws.shared.app.BaseClient;
import control.AllowedFeatures;
import control.AppType;
import control.Control;
import permissions.PermissionChecker;
import uar.UserAccessRight;

public abstract class AccessUtils {

    public static final boolean isTradingEnabled() {
        return Control.getInstance().getAuthStore().isTradingEnabled();
    }

    public static final boolean isFinancialAccountActive() {
        final Account acc = Control.getInstance().getSelectedAccount();
        if (acc != null) {
            final AllocationTarget allocTarget = acc.getAllocationTarget();
            // An account with no allocation target, or no selected account at all, counts as
            // inactive; an active target still needs trading enabled.
            return isTradingEnabled() && allocTarget != null && allocTarget.isActive();
        } else {
            return false;
        }
    }

    public static final boolean isMobileAllowed() {
        return Control.getInstance().getAuthStore().isMobile();
    }

    public static final boolean isFinancialAccountWritable() {
        return isMobileAllowed() && Account.isWritable(Control.getInstance().getSelectedAccount());
    }

    public static final boolean hasFinancialInbound() {
        // Both financial checks, inbound and outbound, need an account session before the
        // permission checker is asked.
        return AllowedFeatures.hasAccountSession() && PermissionChecker.INSTANCE.hasPermission(UserAccessRight.FINANCIAL_INBOUND);
    }

    public static final boolean isSpecialFeatureEnabled() {
        return !Control.isPaperMode() && !AppType.impact() && BaseClient.getInstance().isAvailable();
    }

    /**
     * @return true if app allows to send outbound financial requests
     */
    public static final boolean hasFinancialOutbound() {
        return AllowedFeatures.hasAccountSession() && PermissionChecker.INSTANCE.hasPermission(UserAccessRight.FINANCIAL_OUTBOUND);
    }
}
