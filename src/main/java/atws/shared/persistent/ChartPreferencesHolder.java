package atws.shared.persistent;

/**
 * Display preferences of charts and a few app-wide flags, read from and written to the
 * configuration storage. The chart settings dialog works on the instance; other code reads the
 * flags through the static accessors.
 */
public class ChartPreferencesHolder {

    public static final ChartPreferencesHolder instance = new ChartPreferencesHolder();

    protected ChartPreferencesHolder() {
    }

    private static ConfigStorage config() {
        return ConfigStorage.instance;
    }

    private static boolean flag(String key, boolean def) {
        ConfigStorage c = config();
        return c == null ? def : c.getBoolean(key, def);
    }

    private static void setFlag(String key, boolean value) {
        ConfigStorage c = config();
        if (c != null) {
            c.putBoolean(key, value);
        }
    }

    // chart settings

    public boolean isVolumeShown() {
        return flag("CHART_SHOW_VOLUME", true);
    }

    public void setVolumeShown(boolean shown) {
        setFlag("CHART_SHOW_VOLUME", shown);
    }

    public boolean isStudiesShown() {
        return flag("CHART_SHOW_STUDIES", true);
    }

    public void setStudiesShown(boolean shown) {
        setFlag("CHART_SHOW_STUDIES", shown);
    }

    public boolean isSourceShown() {
        return flag("CHART_SHOW_SOURCE", true);
    }

    public void setSourceShown(boolean shown) {
        setFlag("CHART_SHOW_SOURCE", shown);
    }

    public boolean isExtraShown() {
        return flag("CHART_SHOW_EXTRA", false);
    }

    public void setExtraShown(boolean shown) {
        setFlag("CHART_SHOW_EXTRA", shown);
    }

    public boolean isAlertsShown() {
        return flag("CHART_SHOW_ALERTS", true);
    }

    public void setAlertsShown(boolean shown) {
        setFlag("CHART_SHOW_ALERTS", shown);
    }

    public boolean isTimeZoneShown() {
        return flag("CHART_SHOW_TIME_ZONE", false);
    }

    public void setTimeZoneShown(boolean shown) {
        setFlag("CHART_SHOW_TIME_ZONE", shown);
    }

    /** Watchlist columns follow the columns chosen on one watchlist. */
    public boolean isSyncWatchlistColumns() {
        ConfigStorage c = config();
        return c == null || c.isSyncColumnsLayout();
    }

    /** The alias under which the login key is kept in the Android key store. */
    public String getStoredAlias() {
        ConfigStorage c = config();
        return c == null ? null : c.getString("KEY_STORE_ALIAS");
    }

    // app-wide flags

    public static boolean getMonopar() {
        return flag("SHOW_MONOPAR", false);
    }

    public static boolean getMidPrice() {
        return flag("SHOW_MID_PRICE", false);
    }

    /** Snapshot (development) builds offer the problem report and the debug keys. */
    public boolean isSnapshot() {
        return utils.ConfigHolder.instance().isDevBuild();
    }

    /** Whether the alerts are hidden from this installation. */
    public boolean isHidden() {
        return flag("ALERTS_HIDDEN", false);
    }

    public static boolean isAnimationDisabled() {
        return flag("ANIMATION_DISABLED", false);
    }

    public static boolean isPrivacyModeEnabled() {
        ConfigStorage c = config();
        return c != null && c.isPrivacyMode();
    }

    public static boolean isPrivateSpaceWarningClosed() {
        ConfigStorage c = config();
        return c != null && c.isPrivateSpaceWarningDisabled();
    }

    public static void setPrivateSpaceWarningClosed(boolean closed) {
        ConfigStorage c = config();
        if (c != null) {
            c.setPrivateSpaceWarningDisabled(closed);
        }
    }

    public static void setReadOnlyAccess(boolean readOnly) {
        setFlag("READ_ONLY_ACCESS", readOnly);
    }

    /** Debug setting: the device is treated as rooted. */
    public static boolean simulateRootedDevice() {
        ConfigStorage c = config();
        return c != null && c.isSimulateVulnerableDevice();
    }

    public static boolean useForexPortfolio() {
        ConfigStorage c = config();
        return c != null && c.isFxPortfolio();
    }
}
