package control;

import app.buildinfo.AppBuildConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import links.LinkType;

import portfolio.PartitionAllocationDataAdapter;

/**
 * The kind of app this build is. The ordinals are used as they are (ActivityRouter picks the
 * quotes screen by them): IMPACT 0, GLOBAL_TRADER 1, ATWS 2 (the classic app), HSBC 3 (the
 * partner-bank app).
 *
 * <p>The build flavour (AppBuildConfig.getBuildFlavor()) names the constant; any other flavour,
 * such as "standard", is the classic app.
 */
public enum AppType {
    IMPACT,
    GLOBAL_TRADER,
    ATWS,
    HSBC;

    public static AppType currentApp() {
        return fromFlavor(AppBuildConfig.getBuildFlavor());
    }

    public static AppType fromFlavor(String flavor) {
        if (flavor != null) {
            for (AppType t : values()) {
                if (t.name().equalsIgnoreCase(flavor.trim())) {
                    return t;
                }
            }
        }
        return ATWS;
    }

    /** The Impact family: every app except the classic one. */
    public static boolean impact() {
        return currentApp() != ATWS;
    }

    public static boolean globalTrader() {
        return currentApp() == GLOBAL_TRADER;
    }

    public static boolean impactNonGlobalTrader() {
        return impact() && !globalTrader();
    }

    public static boolean hsbc() {
        return currentApp() == HSBC;
    }

    /** The partner-bank app shows no pending-task popups. */
    public boolean pendingTasksPopupAllowed() {
        return this != HSBC;
    }

    /** The partner-bank app shows no bulletins. */
    public boolean bulletinsAllowed() {
        return this != HSBC;
    }

    /** The portfolio totals the app keeps subscribed while it runs: those of its account menu. */
    public List<String> portfolioTotalsFlags() {
        return PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS;
    }

    /** Name of this app for an external service (telemetry, feature service, web apps). */
    public String nameForExternalService(AppServiceType service) {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Links to request after login: the SSO link unless it is known already (or SSO is off), and
     * every link that is handled on login.
     */
    public Set linksToRequestOnLogin(boolean ssoEnable, boolean alreadySsoEnable) {
        Set result = new LinkedHashSet();
        if (ssoEnable && !alreadySsoEnable) {
            result.add(LinkType.SSO);
        }
        for (Object o : LinkType.all()) {
            LinkType t = (LinkType) o;
            if (t.isHandledOnLogin() && (t != LinkType.SSO || (ssoEnable && !alreadySsoEnable))) {
                result.add(t);
            }
        }
        return result;
    }
}
