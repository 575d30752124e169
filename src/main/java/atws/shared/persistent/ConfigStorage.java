package atws.shared.persistent;

import android.content.Context;
import android.util.Pair;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.sydalio.ColumnIconRegistry;
import atws.shared.orders.PortfolioOrdersSortType;
import atws.shared.util.PartnerAppDetector;
import atws.shared.util.ThemeMode;

import com.connection.connect.BaseConnectLogic;

import common.RedirectHost;
import logging.StringChecks;

import app.nav.ConnectionHost;

import core.ConfigListener;

import java.util.List;
import java.util.NoSuchElementException;

import app.locale.LanguageManager;

import app.tst.access.AuthCode;
import app.tst.access.Region;

import localization.ResourceStrings;

import app.resources.StringIds;

import zalbevio.PortfolioSorting;

import urls.BaseUrlType;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.StringUtils;

/**
 * Application-wide persistent configuration storage.
 */
public class ConfigStorage extends BaseStorage implements ConfigListener {
    public final PrefixedLogger2 logger = new PrefixedLogger2("Config::");

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStorage(context);
            INSTANCE = instance;
        }
    }

    public static ConfigStorage instance;
    /** The same storage as instance. */
    public static ConfigStorage INSTANCE;

    public ConfigStorage(Context context) {
        super(context);
    }

    @Override
    public boolean isLorvaViaQaMode() {
        return getBoolean("IB_KEY_QA_MODE");
    }

    /** Whether keeping web app data on the device is switched off (a QA setting; key chosen here). */
    public boolean isDisabled() {
        return getBoolean("IB_KEY_STORAGE_DISABLED");
    }

    public void setLorvaViaQaMode(boolean b) {
        putBoolean("IB_KEY_QA_MODE", b);
    }

    @Override
    public int getLorvaViaSleep() {
        return getInt("IB_KEY_SLEEP");
    }

    public void setLorvaViaSleep(int i) {
        putInt("IB_KEY_SLEEP", i);
    }

    public boolean isDbgLorvaViaFakeGcm() {
        return getBoolean("DBG_IB_KEY_FAKE_GCM", false);
    }

    public void setDbgLorvaViaFakeGcm(boolean b) {
        putBoolean("DBG_IB_KEY_FAKE_GCM", b);
    }

    public boolean isLorvaViaRecoveryDialogDeclined() {
        return getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public void setLorvaViaRecoveryDialogDeclined(boolean b) {
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", b);
    }

    public boolean isLorvaViaUuidRecoveryDeclined() {
        return getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    @Override
    public void setLorvaViaUuidRecoveryDeclined(boolean b) {
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", b);
    }

    @Override
    public boolean isLorvaViaCdcdynMode() {
        return getBoolean("IB_KEY_CDCDYN_MODE");
    }

    public void setLorvaViaCdcdynMode(boolean b) {
        putBoolean("IB_KEY_CDCDYN_MODE", b);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBoolean("PUBLIC_NETWORK", true);
    }

    public void setPublicNetwork(boolean b) {
        putBoolean("PUBLIC_NETWORK", b);
    }

    public void setLorvaViaSimulateEligibleUuid(boolean b) {
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", b);
    }

    public boolean isLorvaViaSimulateEligibleUuid() {
        return getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public boolean isDebug() {
        return getBoolean("DEBUG", false);
    }

    public boolean isDevBuild() {
        return getBoolean("DEV_BUILD", false);
    }

    public void setDevBuild(boolean b) {
        putBoolean("DEV_BUILD", b);
    }

    public void setLorvaViaSimulateLegacyLorvaviaPresent(boolean b) {
        putBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT", b);
    }

    public boolean isLorvaViaSimulateLegacyLorvaviaPresent() {
        return getBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT");
    }

    @Override
    public boolean isExtendedLog() {
        return getBoolean("EXTENDED_LOG");
    }

    @Override
    public void resetLorvaViaDebugSettings() {
        setLorvaViaRecoveryDialogDeclined(false);
        setLorvaViaSimulateChangeUuid(false);
        setLorvaViaSimulateEligibleUuid(false);
        setUuidChanged(false);
        setLorvaViaUuidRecoveryDeclined(false);
        setLorvaViaSleep(0);
    }

    public void setLorvaViaSimulateSlowRecoveryCheck(boolean b) {
        putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", b);
    }

    @Override
    public boolean isLorvaViaSimulateSlowRecoveryCheck() {
        return getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public void setLorvaViaCheckDefaultAccount(String str) {
        putString("IB_KEY_CHECK_DEFAULT_ACCOUNT", str);
    }

    public String getLorvaViaCheckDefaultAccount() {
        return getString("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public void setLorvaViaInNavmenu(boolean b) {
        putBoolean("IB_KEY_IN_NAVMENU", b);
    }

    public boolean isLorvaViaInNavmenu() {
        return getBoolean("IB_KEY_IN_NAVMENU", true);
    }

    public boolean isLorvaViaPinNumersOnly() {
        return getBoolean("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void setLorvaViaPinNumersOnly(boolean b) {
        putBoolean("IB_KEY_PIN_NUMERS_ONLY", b);
    }

    public boolean isLiteUser() {
        return getBoolean("LITE_USER", false);
    }

    public boolean isLorvaViaSimulateChangeUuid() {
        return getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void setLorvaViaSimulateChangeUuid(boolean b) {
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", b);
    }

    public boolean isNoAndroidKeyStoreSimulation() {
        return getBoolean("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public void setNoAndroidKeyStoreSimulation(boolean b) {
        putBoolean("NO_ANDROID_KEY_STORE_SIMULATION", b);
    }

    public String getPartnerRegion() {
        return getString("HSBC_REGION");
    }

    public void setPartnerRegion(String s) {
        putString("HSBC_REGION", s);
    }

    public boolean isPartnerShowRegionSelector() {
        return getBoolean("HSBC_SHOW_REGION_SELECTOR", control.AllowedFeatures.isRegionalBuild());
    }

    public void setPartnerShowRegionSelector(boolean b) {
        putBoolean("HSBC_SHOW_REGION_SELECTOR", b);
    }

    public String getPartnerEnvironment() {
        return getString("HSBC_ENVIRONMENT", ResourceStrings.get(StringIds.DEFAULT_ENVIRONMENT));
    }

    public void setPartnerEnvironment(String s) {
        putString("HSBC_ENVIRONMENT", s);
    }

    public boolean isPartnerBuildSimulation() {
        return getBoolean("HSBC_BUILD_SIMULATION", false);
    }

    public void setPartnerBuildSimulation(boolean b) {
        putBoolean("HSBC_BUILD_SIMULATION", b);
    }

    public int getAlraFenFont() {
        return getInt("BOOK_TRADER_FONT");
    }

    public String getDefaultFullChartPeriod() {
        return getString("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void setDefaultFullChartPeriod(String period) {
        putOptionalString("DEFAULT_FULL_CHART_PERIOD", period);
    }

    public String getAccountTabName() {
        return getString("ACCOUNT_TAB_NAME", null);
    }

    public void setAccountTabName(String name) {
        putString("ACCOUNT_TAB_NAME", name);
    }

    public String getTransactionHistoryTabName() {
        return getString("TRANSACTION_HISTORY_TAB_NAME", null);
    }

    public void setTransactionHistoryTabName(String name) {
        putString("TRANSACTION_HISTORY_TAB_NAME", name);
    }

    public BuySellColorSchema getBuySellColorSchema() {
        int setting = getInt("BUYSELL_COLOR_SCHEMA", 0);
        try {
            return BuySellColorSchema.getById(setting);
        } catch (NoSuchElementException e) {
            logger.warning("It should not happen, but unknown color schema setting arrived for Buy/Sell color pair. Fall back to BlueRed.", e);
            BuySellColorSchema blueRed = BuySellColorSchema.BS_BLUE_RED;
            setBuySellColorSchema(blueRed);
            return blueRed;
        }
    }

    public void setBuySellColorSchema(BuySellColorSchema bsColorSchema) {
        putInt("BUYSELL_COLOR_SCHEMA", bsColorSchema.getId());
        ColumnIconRegistry.INSTANCE.reset();
    }

    public void setDisableSslCheck(boolean b) {
        putBoolean("DISABLE_SSL_CHECK", b);
    }

    public boolean isDisableSslCheck() {
        return getBoolean("DISABLE_SSL_CHECK");
    }

    public static boolean isSslEnabledInStorage(String url) {
        return SharedPersistentStorage.getInstance().isSslEnabled(url);
    }

    public boolean isRaltaRaDebugInNotificationBar() {
        return getBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", utils.ConfigHolder.instance().isDevBuild());
    }

    public boolean isRaltaRaTestCipher() {
        return getBoolean("IB_PUSH_TEST_CIPHER", false);
    }

    public void setRaltaRaDebugInNotificationBar(boolean b) {
        putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", b);
    }

    public void setLanguage(String s) {
        putString("LANGUAGE", s);
    }

    public Boolean getSimGcmAvailability() {
        return getNullableBoolean("SIM_GCM_AVAILABILITY");
    }

    public void setSimGcmAvailability(Boolean b) {
        putNullableBoolean("SIM_GCM_AVAILABILITY", b);
    }

    public Boolean getSimGcmRegistrationException() {
        return getNullableBoolean("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setSimGcmRegistrationException(Boolean b) {
        putNullableBoolean("SIM_GCM_REGISTRATION_EXCEPTION", b);
    }

    public final void putNullableBoolean(String str, Boolean b) {
        putString(str, b == null ? "?" : b.toString());
    }

    public final Boolean getNullableBoolean(String str) {
        String stringValue = getString(str);
        if (StringChecks.areEqual(stringValue, Boolean.TRUE.toString())) {
            return Boolean.TRUE;
        } else if (StringChecks.areEqual(stringValue, Boolean.FALSE.toString())) {
            return Boolean.FALSE;
        }
        return null;
    }

    public String getLanguage() {
        return getString("LANGUAGE");
    }

    public void setLanguageEnabled(boolean b) {
        putBoolean("LANGUAGE_ENABLED", b);
    }

    public boolean isLanguageEnabled() {
        return getBoolean("LANGUAGE_ENABLED", true);
    }

    public void setVersion(String version) {
        putString("VERSION", version);
    }

    public String getVersion() {
        return getString("VERSION");
    }

    public void setOsVersion(String version) {
        putString("OS_VERSION", version);
    }

    public String getOsVersion() {
        return getString("OS_VERSION");
    }

    public boolean hasCameraPermission(String domain) {
        String permissions = getString("DOMAIN_CAMERA_PERMISSIONS");
        return containsDomainPermission(permissions, domain);
    }

    public void addCameraPermission(String domain) {
        if (StringChecks.isNotEmpty(domain)) {
            String permissions = getString("DOMAIN_CAMERA_PERMISSIONS");
            if (StringChecks.isEmpty(permissions)) {
                putString("DOMAIN_CAMERA_PERMISSIONS", domain);
            } else {
                if (!containsDomainPermission(permissions, domain)) {
                    putString("DOMAIN_CAMERA_PERMISSIONS", permissions + "\u0001" + domain);
                }
            }
        }
    }

    public void clearDomainCameraPermissions() {
        putString("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    public final boolean containsDomainPermission(String permissions, String domain) {
        if (StringChecks.isEmpty(domain) || StringChecks.isEmpty(permissions)) {
            return false;
        }
        String[] domains = permissions.split("\u0001");
        for (String dom : domains) {
            if (StringChecks.areEqual(domain, dom)) {
                return true;
            }
        }
        return false;
    }

    public String getRequestedLanguage() {
        return getString("REQUESTED_LANGUAGE");
    }

    public void setRequestedLanguage(String requestedLanguage) {
        putString("REQUESTED_LANGUAGE", requestedLanguage);
    }

    public boolean isShowTvChartBanner() {
        return getBoolean("SHOW_TV_CHART_BANNER", false);
    }

    public void setShowTvChartBanner(boolean b) {
        putBoolean("SHOW_TV_CHART_BANNER", b);
    }

    public String getUid() {
        return getString("UID");
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public void setTradeButtonSellBuy(boolean b) {
        putBoolean("TRADE_BUTTON_SELL_BUY", b);
    }

    public boolean isTradeButtonSellBuy() {
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    public void setDsaAdsShowAllowed(boolean b) {
        putBoolean("DSA_ADS_SHOW_ALLOWED", b);
    }

    public boolean isDsaAdsShowAllowed() {
        return getBoolean("DSA_ADS_SHOW_ALLOWED");
    }

    public void setEnableRaltaRa(boolean enableRaltaRa) {
        putBoolean("ENABLE_IB_PUSH", enableRaltaRa);
    }

    public boolean isEnableRaltaRa() {
        return getBoolean("ENABLE_IB_PUSH", false);
    }

    public void setPaidWasLogged(boolean paidWasLogged) {
        putBoolean("PAID_WAS_LOGGED", paidWasLogged);
    }

    public boolean isPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public void setFirstChartStudyPreselected(boolean firstChartStudyPreselected) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", firstChartStudyPreselected);
    }

    public boolean isFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public boolean isShowTvChartTooltip() {
        return getBoolean("SHOW_TV_CHART_TOOLTIP", false);
    }

    public void setShowTvChartTooltip(boolean b) {
        putBoolean("SHOW_TV_CHART_TOOLTIP", b);
    }

    public void setRaltaRaSuppressTime(long raltaRaSuppressTime) {
        putLong("IB_PUSH_SUPPRESS_TIME", raltaRaSuppressTime);
    }

    public long getRaltaRaSuppressTime() {
        return getLong("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public void setShowFullScreenTvChartTooltip(boolean b) {
        putBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", b);
    }

    public boolean isShowFullScreenTvChartTooltip() {
        return getBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public String getRaltaRaMsgsIds() {
        return getString("IB_PUSH_MSGS_IDS");
    }

    public void setRaltaRaMsgsIds(String ibMsgsIds) {
        putString("IB_PUSH_MSGS_IDS", ibMsgsIds);
    }

    public void setLastFarm(String lastFarm) {
        putString("LAST_FARM", lastFarm);
    }

    public String getLastFarm() {
        return getString("LAST_FARM");
    }

    public String getFarm() {
        return getString("FARM");
    }

    public void setFarm(String farm) {
        putString("FARM", farm);
    }

    public void setEventTraderIntroDismissed(boolean eventTraderIntroDismissed) {
        putBoolean("EVENT_TRADER_INTRO_DISMISSED", eventTraderIntroDismissed);
    }

    public boolean isEventTraderIntroDismissed() {
        return getBoolean("EVENT_TRADER_INTRO_DISMISSED", false);
    }

    public String getRaltaRaServiceFarm() {
        return getString("IB_PUSH_SERVICE_FARM");
    }

    public boolean isLanguageChanged() {
        return getBoolean("LANGUAGE_CHANGED", false);
    }

    public void setLanguageChanged(boolean b) {
        putBoolean("LANGUAGE_CHANGED", b);
    }

    public String getPortfolioSelectedTabName() {
        return getString("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public void setPortfolioSelectedTabName(String name) {
        putString("PORTFOLIO_SELECTED_TAB_NAME", name);
    }

    public PortfolioOrdersSortType getPortfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(getString("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public void setPortfolioOrdersSortType(PortfolioOrdersSortType portfolioOrdersSortType) {
        putString("PORTFOLIO_ORDERS_SORT_TYPE", portfolioOrdersSortType.codeName());
    }

    public boolean isPortfolioShowZeroPositions() {
        return getBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public void setPortfolioShowZeroPositions(boolean b) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", b);
    }

    public int getPortfolioScreenMaxHeight() {
        return getInt("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void setPortfolioScreenMaxHeight(int maxHeight) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", maxHeight);
    }

    public long getGcmToRaltara() {
        return getLong("GCM_TO_RALTARA");
    }

    public void setGcmToRaltara(long gcmToRaltara) {
        putLong("GCM_TO_RALTARA", gcmToRaltara);
    }

    public int getPaperTradingLogonState() {
        return getInt("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setPaperTradingLogonState(int state) {
        putInt("PAPER_TRADING_LOGON_STATE", state);
    }

    public boolean isPaperTrading() {
        return getBoolean("PAPER_TRADING", false);
    }

    public void setPaperTrading(boolean b) {
        putBoolean("PAPER_TRADING", b);
    }

    public boolean isRaltaRaExtendedLog() {
        return getBoolean("IB_PUSH_EXTENDED_LOG", utils.ConfigHolder.instance().isTestBuild());
    }

    public void setRaltaRaExtendedLog(boolean b) {
        putBoolean("IB_PUSH_EXTENDED_LOG", b);
    }

    public String getLastLoginHost() {
        return getString("LAST_LOGIN_HOST");
    }

    public void setLastLoginHost(String server) {
        putString("LAST_LOGIN_HOST", server);
    }

    public String getSimulatedGooglePushProtocol() {
        return getString("SIMULATED_GOOGLE_PUSH_PROTOCOL");
    }

    public void setSimulatedGooglePushProtocol(String protocol) {
        putString("SIMULATED_GOOGLE_PUSH_PROTOCOL", protocol);
    }

    public String getSimulateSsoBaseUrl() {
        return getString("SIMULATE_SSO_BASE_URL");
    }

    public void setSimulateSsoBaseUrl(String baseUrl) {
        putString("SIMULATE_SSO_BASE_URL", baseUrl);
    }

    public long getUpgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public void setUpgradeReminderTime(long upgradeReminderTime) {
        putLong("UPGRADE_REMINDER_TIME", upgradeReminderTime);
    }

    public String getLastUpgradeState() {
        return getString("LAST_UPGRADE_STATE");
    }

    public void setLastUpgradeState(String upgradeState) {
        putString("LAST_UPGRADE_STATE", upgradeState);
    }

    public long getLastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public void setLastPingTime(long lastPingTime) {
        putLong("LAST_PING_TIME", lastPingTime);
    }

    public long getLastLogUpdateDate() {
        return getLong("LAST_LOG_UPDATE_DATE");
    }

    public void setLastLogUpdateDate(long date) {
        putLong("LAST_LOG_UPDATE_DATE", date);
    }

    public long getDsaAdsShownDate() {
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void setDsaAdsShownDate(long dsaAdsShownDate) {
        putLong("DSA_ADS_SHOWN_DATE", dsaAdsShownDate);
    }

    public int getDsaAdsShownCounter() {
        return getInt("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public void setDsaAdsShownCounter(int dsaAdsShownCounter) {
        putInt("DSA_ADS_SHOWN_COUNTER", dsaAdsShownCounter);
    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean b) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", b);
    }

    public long getRatingWizardShowTime() {
        return getLong("RATING_WIZARD_SHOW_TIME", 0L);
    }

    public void setRatingWizardShowTime(long ratingWizardShowTime) {
        putLong("RATING_WIZARD_SHOW_TIME", ratingWizardShowTime);
    }

    public boolean isResetScanners() {
        return getBoolean("RESET_SCANNERS");
    }

    public void setResetScanners(boolean reset) {
        putBoolean("RESET_SCANNERS", reset);
    }

    public boolean isResetQuotes() {
        return getBoolean("RESET_QUOTES", true);  // true by default
    }

    public void setResetQuotes(boolean reset) {
        putBoolean("RESET_QUOTES", reset);
    }

    public String getScanners() {
        return getString("SCANNERS");
    }

    public void setScanners(String scanners) {
        putString("SCANNERS", scanners);
    }

    public boolean isBasicDisplayMode() {
        return getBoolean("BASIC_DISPLAY_MODE", false);  // false per defaultValue
    }

    public void setBasicDisplayMode(boolean server) {
        putBoolean("BASIC_DISPLAY_MODE", server);
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);  // false per defaultValue
    }

    public void setShowPositionValueInBaseCurrency(boolean b) {
        putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", b);
    }

    public boolean isBeepFortrade() {
        return getBoolean("BEEP_FORTRADE", true);  // true per defaultValue
    }

    public void setBeepFortrade(boolean server) {
        putBoolean("BEEP_FORTRADE", server);
    }

    public boolean isSaveUsername() {
        return getBoolean("SAVE_USERNAME", control.AllowedFeatures.isSaveUsernameDefault());
    }

    public void setSaveUsername(boolean saveUsername) {
        putBoolean("SAVE_USERNAME", saveUsername);
    }

    public boolean isAutoReconnect() {
        return getBoolean("AUTO_RECONNECT", true); // true per defaultValue
    }

    public void setAutoReconnect(boolean server) {
        putBoolean("AUTO_RECONNECT", server);
    }

    public boolean isFutureRoll() {
        return getBoolean("FUTURE_ROLL", true); // true per defaultValue
    }

    public void setFutureRoll(boolean server) {
        putBoolean("FUTURE_ROLL", server);
    }

    public long getLastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public void setLastLoginTime(long time) {
        putLong("LAST_LOGIN_TIME", time);
    }

    public void setLastLoginIsDemo(boolean isDemo) {
        putBoolean("LAST_LOGIN_IS_DEMO", isDemo);
    }

    public PortfolioSorting getPortfolioSorting() {
        return PortfolioSorting.fromCodeOrDefault(getString("PORFOLIO_SORTING"));
    }

    public void setPortfolioSorting(PortfolioSorting sorting, boolean asc, boolean abs) {
        putString("PORFOLIO_SORTING", sorting.getName());
        putBoolean("PORFOLIO_SORTING_ASCENDING", asc);
        putBoolean("PORTFOLIO_SORTING_ABS", abs);
    }

    public boolean isPortfolioSortingAscending() {
        return getBoolean("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean isPortfolioSortingAbs() {
        return getBoolean("PORTFOLIO_SORTING_ABS", false);
    }

    public boolean isDefaultToOptionsChain() {
        return getBoolean("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public void setSyncColumnsLayout(boolean sync) {
        putBoolean("SYNC_COLUMNS_LAYOUT", sync);
    }

    public boolean isSyncColumnsLayout() {
        return getBoolean("SYNC_COLUMNS_LAYOUT", true);
    }

    public int getQuotesPageIndex() {
        return getInt("QUOTES_PAGE_INDEX");
    }

    public void setQuotesPageIndex(int idx) {
        putInt("QUOTES_PAGE_INDEX", idx);
    }

    public String getMtaNotChecked() {
        return getString("MTA_NOT_CHECKED");
    }

    public void setMtaNotChecked(String mtaNotChecked) {
        putString("MTA_NOT_CHECKED", mtaNotChecked);
    }

    public void setMtaShown(boolean mtaShown) {
        putBoolean("MTA_SHOWN", mtaShown);
    }

    public boolean isMtaCreated() {
        return getBoolean("MTA_CREATED");
    }

    public void setMtaCreated(boolean mtaCreated) {
        putBoolean("MTA_CREATED", mtaCreated);
    }

    public String getServerBuildAndRev() {
        return getString("SERVER_BUILD_AND_REV");
    }

    public void setServerBuildAndRev(String server) {
        putString("SERVER_BUILD_AND_REV", server);
    }

    public String getChartBarSize() {
        return getString("CHART_BAR_SIZE");
    }

    public void setChartBarSize(String chartBarSize) {
        putOptionalString("CHART_BAR_SIZE", chartBarSize);
    }

    public String getConverterChartPeriod() {
        return getString("CONVERTER_CHART_PERIOD");
    }

    public void setConverterChartPeriod(String barSize) {
        putOptionalString("CONVERTER_CHART_PERIOD", barSize);
    }

    public String getChartPeriod() {
        return getChartPeriodOrDefault("2h");
    }

    public void setChartPeriod(String period) {
        putOptionalString("CHART_PERIOD", period);
    }

    public String getChartPeriodOrDefault(String defaultValue) {
        return getString("CHART_PERIOD", defaultValue);
    }

    public String getChartPeriodChanger() {
        return getString("CHART_PERIOD_CHANGER");
    }

    public void setChartPeriodChanger(String chartPeriodChanger) {
        putOptionalString("CHART_PERIOD_CHANGER", chartPeriodChanger);
    }

    // Stores the value under the key, or removes the key when the value is empty
    public final void putOptionalString(String key, String value) {
        if (!StringChecks.isEmpty(value)) {
            putString(key, value);
        } else {
            remove(key);
        }
    }

    public boolean isChartIndicators() {
        return getBoolean("CHART_INDICATORS", true); // true per defaultValue
    }

    public void setChartIndicators(boolean server) {
        putBoolean("CHART_INDICATORS", server);
    }

    public String getChartType() {
        return getString("CHART_TYPE");
    }

    public void setChartType(String chartType) {
        putString("CHART_TYPE", chartType);
    }

    public boolean isChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public void setChartOrth(boolean chartOrth) {
        putBoolean("CHART_ORTH", chartOrth);
    }

    public boolean isChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public void setChartAnnotations(boolean chartAnnotations) {
        putBoolean("CHART_ANNOTATIONS", chartAnnotations);
    }

    public boolean isChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public void setChartStudies(boolean chartStudies) {
        putBoolean("CHART_STUDIES", chartStudies);
    }

    public String getChartStudyConfig() {
        return getString("CHART_STUDY_CONFIG");
    }

    public void setChartStudyConfig(String chartStudyConfig) {
        putString("CHART_STUDY_CONFIG", chartStudyConfig);
    }

    public String getChartUserStudiesConfig() {
        return getString("CHART_USER_STUDIES_CONFIG");
    }

    public void setChartUserStudiesConfig(String chartUserStudiesConfig) {
        putString("CHART_USER_STUDIES_CONFIG", chartUserStudiesConfig);
    }

    public String getChartStudyGroupConfig() {
        return getString("CHART_STUDY_GROUP_CONFIG");
    }

    public void setChartStudyGroupConfig(String chartStudyConfig) {
        putString("CHART_STUDY_GROUP_CONFIG", chartStudyConfig);
    }

    public String getTimeZone() {
        return getString("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void setTimeZone(String server) {
        putString("TIME_ZONE", server);
    }

    public boolean isDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public void setLogUploadKey(String logUploadKey) {
        if (StringChecks.isNotEmpty(logUploadKey)) {
            putString("LOG_UPLOAD_KEY", logUploadKey);
        }
    }

    public String getLogUploadKey() {
        return getString("LOG_UPLOAD_KEY");
    }

    public String getLogUploadUrl() {
        return getString("LOG_UPLOAD_URL");
    }

    public void setLogUploadUrl(String server) {
        putString("LOG_UPLOAD_URL", server);
    }

    public int getQd4ItemsHighlight() {
        return getInt("QD4_ITEMS_HIGHLIGHT", 0);
    }

    public boolean disableQd4ItemHighlight(int item) {
        if (Integer.bitCount(item) == 1) {
            int items = getQd4ItemsHighlight();
            int newItems = items & (~item);
            if (items != newItems) {
                putInt("QD4_ITEMS_HIGHLIGHT", newItems);
                return true;
            }
        } else {
            CommonUtils2.warn("disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but number of set bit is " + Integer.bitCount(item));
        }
        return false;
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBoolean("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public void setSdsaLandingAuthPreferred(boolean sdsaLandingAuthPreferred) {
        putBoolean("SDSA_LANDING_AUTH_PREFERRED", sdsaLandingAuthPreferred);
    }

    public void setNavMenuHint(boolean b) {
        putBoolean("NAV_MENU_HINT", b);
    }

    public boolean isNavMenuHint() {
        return getBoolean("NAV_MENU_HINT", false);
    }

    public void setPostTradeShowMoreDetails(boolean postTradeShowMoreDetails) {
        putBoolean("POST_TRADE_SHOW_MORE_DETAILS", postTradeShowMoreDetails);
    }

    public boolean isPostTradeShowMoreDetails() {
        return getBoolean("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public void setPostOrderStatusScreen(boolean b) {
        putBoolean("POST_ORDER_STATUS_SCREEN", b);
    }

    public boolean isPostOrderStatusScreen() {
        return getBoolean("POST_ORDER_STATUS_SCREEN", true);
    }

    public void setNavMenuDeprecationBannerDismissed(boolean b) {
        putBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", b);
    }

    public boolean isNavMenuDeprecationBannerDismissed() {
        return getBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public void setReadOnlyAccessAdShown(boolean b) {
        putBoolean("READ_ONLY_ACCESS_AD_SHOWN", b);
    }

    public boolean isReadOnlyAccessAdShown() {
        return getBoolean("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public int getTradePushAdvOnMtaShownCnt() {
        return getInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", 0);
    }

    public void setTradePushAdvOnMtaShownCnt(int value) {
        putInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", value);
    }

    public boolean isTradePushAdvOnImpactTradesShown() {
        return getBoolean("TRADE_PUSH_ADV_ON_IMPACT_TRADES_SHOWN", false);
    }

    public void setTradePushAdvOnImpactTradesShown(boolean b) {
        putBoolean("TRADE_PUSH_ADV_ON_IMPACT_TRADES_SHOWN", b);
    }

    public boolean isTradePushAdvOnPosttradeShown() {
        return getBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", false);
    }

    public void setTradePushAdvOnPosttradeShown(boolean b) {
        putBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", b);
    }

    public boolean isPrivacyMode() {
        return getBoolean("PRIVACY_MODE", false) && control.AllowedFeatures.privacyMode.isAllowed(true);
    }

    public void setUserSpecificWatchlists() {
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean b) {
        putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", b);
    }

    public String getSimulateMcc() {
        return getString("SIMULATE_MCC");
    }

    public void setSimulateMcc(String simulateMcc) {
        putString("SIMULATE_MCC", simulateMcc);
    }

    public String getSwitchingColumnConfig() {
        return getString("SWITCHING_COLUMN_CONFIG");
    }

    public void setSwitchingColumnConfig(String switchingColumnConfig) {
        putString("SWITCHING_COLUMN_CONFIG", switchingColumnConfig);
    }

    public void setUnlimitedTradesPnlInPercentage(boolean percentage) {
        putBoolean("UNLIMITED_TRADES_PNL_IN_PERCENTAGE", percentage);
    }

    public boolean isUnlimitedTradesPnlInPercentage() {
        return getBoolean("UNLIMITED_TRADES_PNL_IN_PERCENTAGE", false);
    }

    public boolean isUnlimitedTradesIntroDismissed() {
        return getBoolean("UNLIMITED_TRADES_INTRO_DISMISSED", false);
    }

    public void setUnlimitedTradesIntroDismissed(boolean b) {
        putBoolean("UNLIMITED_TRADES_INTRO_DISMISSED", b);
    }

    public boolean isSimulateCcpPwdLogin() {
        return getBoolean("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public void setSimulateCcpPwdLogin(boolean b) {
        putBoolean("SIMULATE_CCP_PWD_LOGIN", b);
    }

    public boolean isSimulateVulnerableDevice() {
        return getBoolean("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public void setSimulateVulnerableDevice(boolean b) {
        putBoolean("SIMULATE_VULNERABLE_DEVICE", b);
    }

    public boolean isDbgSkipWebSsl() {
        return getBoolean("DBG_SKIP_WEB_SSL", false);
    }

    public void setDbgSkipWebSsl(boolean b) {
        putBoolean("DBG_SKIP_WEB_SSL", b);
    }

    public boolean isImpactBuildSimulation() {
        return getBoolean("IMPACT_BUILD_SIMULATION", false);
    }

    public void setImpactBuildSimulation(boolean b) {
        putBoolean("IMPACT_BUILD_SIMULATION", b);
    }

    public String getImpactOptionsColumnMode() {
        return getString("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public void setImpactOptionsColumnMode(String mode) {
        putString("IMPACT_OPTIONS_COLUMN_MODE", mode);
    }

    public void setImpactWelcomeAbFeatureCheckTime(long time) {
        putLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", time);
    }

    public void setAbFeatures(String features) {
        putString("AB_FEATURES", features);
    }

    public String getCachedSsoParams() {
        return getString("CACHED_SSO_PARAMS");
    }

    public void setCachedSsoParams(String str) {
        putString("CACHED_SSO_PARAMS", str);
    }

    @Override
    public void setUuidChanged(boolean uuidChanged) {
        putBoolean("UUID_CHANGED", uuidChanged);
    }

    @Override
    public boolean isUuidChanged() {
        return getBoolean("UUID_CHANGED");
    }

    public void setLegacyMenuFeedbackShown(boolean b) {
        putBoolean("LEGACY_MENU_FEEDBACK_SHOWN", b);
    }

    public boolean isLegacyMenuFeedbackShown() {
        return getBoolean("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public boolean isShowJaltaVio() {
        return getBoolean("SHOW_LIVE_ORDERS", true);
    }

    public void setShowJaltaVio(boolean showJaltaVio) {
        putBoolean("SHOW_LIVE_ORDERS", showJaltaVio);
    }

    public boolean isAskIbotInOe() {
        return getBoolean("ASK_IBOT_IN_OE", true);
    }

    public void setAskIbotInOe(boolean b) {
        putBoolean("ASK_IBOT_IN_OE", b);
    }

    public static String getRedirectHostKey(ConnectionHost connectionHost) {
        return connectionHost.isFree() ? "REDIRECT_HOST_FOR_FREE" :
                connectionHost.isDemo() ? "REDIRECT_HOST_FOR_DEMO" : "REDIRECT_HOST_FOR_PAID";
    }

    public void setRedirectHost(ConnectionHost connectionHost, String redirectHost) {
        putOptionalString(getRedirectHostKey(connectionHost), redirectHost);
    }

    public String getBaseUrl(BaseUrlType type) {
        return getString("BASE_URL_" + type.key());
    }

    public void setBaseUrl(BaseUrlType type, String url) {
        putString("BASE_URL_" + type.key(), url);
    }

    public boolean isShowAllOrders() {
        return getBoolean("SHOW_ALL_ORDERS", false);
    }

    public void setShowAllOrders(boolean showAllOrders) {
        putBoolean("SHOW_ALL_ORDERS", showAllOrders);
    }

    public boolean isShowCompanyName() {
        return getBoolean("SHOW_COMPANY_NAME", false);
    }

    public void setShowCompanyName(boolean showCompanyName) {
        putBoolean("SHOW_COMPANY_NAME", showCompanyName);
    }

    public boolean isSystemFonts() {
        return getBoolean("SYSTEM_FONTS", false);
    }

    public void setSystemFonts(boolean systemFonts) {
        putBoolean("SYSTEM_FONTS", systemFonts);
    }

    public boolean isFxPortfolio() {
        return getBoolean("FX_PORTFOLIO", true);
    }

    public void setFxPortfolio(boolean fxPortfolio) {
        putBoolean("FX_PORTFOLIO", fxPortfolio);
    }

    public String getFyiSystemNotifyIds() {
        return getString("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public void setFyiSystemNotifyIds(String fyiSystemNotifyIds) {
        putString("FYI_SYSTEM_NOTIFY_IDS", fyiSystemNotifyIds);
    }

    public boolean isAllowFxPreciseOrders() {
        return getBoolean("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public void setAllowFxPreciseOrders(boolean allow) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", allow);
    }

    public boolean isIncreasedContrast() {
        return getBoolean("INCREASED_CONTRAST", false);
    }

    public void setIncreasedContrast(boolean b) {
        putBoolean("INCREASED_CONTRAST", b);
        ColumnIconRegistry.INSTANCE.reset();
    }

    public ThemeMode getThemeMode() {
        if (control.AllowedFeatures.isLightThemeForced()) {
            return ThemeMode.LIGHT;
        }
        try {
            return ThemeMode.getById(getInt("THEME_2", -1));
        } catch (NoSuchElementException e) {
            logger.log("No theme mode found for id in config.", true);

            String deprecatedStr = getString("THEME", null);

            if (deprecatedStr != null) {
                try {
                    ThemeMode mode = ThemeMode.getById(Integer.parseInt(deprecatedStr));
                    setThemeMode(mode);
                    return mode;
                } catch (NoSuchElementException ex) {
                    logger.log("Unable to map deprecated theme mode string from config to new one", true);
                }
            }

            ThemeMode defaultMode = ThemeMode.SYSTEM;
            setThemeMode(defaultMode);
            return defaultMode;
        }
    }

    public void setThemeMode(ThemeMode themeMode) {
        putInt("THEME_2", themeMode.getId());
        ColumnIconRegistry.INSTANCE.reset();
    }

    public boolean isColorCorrectionOption() {
        return getBoolean("COLOR_CORRECTION_OPTION", false);
    }

    public void setColorCorrectionOption(boolean b) {
        putBoolean("COLOR_CORRECTION_OPTION", b);
        ColumnIconRegistry.INSTANCE.reset();
    }

    public boolean isLiteProIconAllowed() {
        return getBoolean("LITE_PRO_ICON_ALLOWED", false);
    }

    public boolean isPriceChartInOe() {
        return getBoolean("PRICE_CHART_IN_OE", true);
    }

    public void setPriceChartInOe(boolean b) {
        putBoolean("PRICE_CHART_IN_OE", b);
    }

    public boolean isAnalyticsEventReported(String key) {
        return getBoolean("ANALYTICS_EVENTS_REPORTED_" + key, false);
    }

    public void setAnalyticsEventsReported(String key, boolean value) {
        putBoolean("ANALYTICS_EVENTS_REPORTED_" + key, value);
    }

    public boolean isServeOptIn() {
        return getBoolean("SERVE_OPT_IN", true);
    }

    public void setServeOptIn(boolean b) {
        putBoolean("SERVE_OPT_IN", b);
    }

    public boolean isServiceAgreementAccepted() {
        return getBoolean("SERVICE_AGREEMENT_ACCEPTED");
    }

    public void setServiceAgreementAccepted(boolean serviceAgreementAccepted) {
        putBoolean("SERVICE_AGREEMENT_ACCEPTED", serviceAgreementAccepted);
    }

    public boolean isWebsocketUseNightly() {
        return getBoolean("WEBSOCKET_USE_NIGHTLY", false);
    }

    public void setWebsocketUseNightly(boolean b) {
        putBoolean("WEBSOCKET_USE_NIGHTLY", b);
    }

    public boolean isRestapiUseNightly() {
        return getBoolean("RESTAPI_USE_NIGHTLY", false);
    }

    public void setRestapiUseNightly(boolean b) {
        putBoolean("RESTAPI_USE_NIGHTLY", b);
    }

    public boolean isRtaoWelcomeScreen() {
        return getBoolean("RTAO_WELCOME_SCREEN", false);
    }

    public void setRtaoWelcomeScreen(boolean b) {
        putBoolean("RTAO_WELCOME_SCREEN", b);
    }

    public boolean isAllowHotbackup() {
        return getBoolean("ALLOW_HOTBACKUP", true);
    }

    public void setAllowHotbackup(boolean b) {
        putBoolean("ALLOW_HOTBACKUP", b);
    }

    public boolean isAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public void setAllowNightly(boolean b) {
        putBoolean("ALLOW_NIGHTLY", b);
    }

    public boolean isOauthLogin() {
        return getBoolean("OAUTH_LOGIN", true);
    }

    public void setOauthLogin(boolean b) {
        putBoolean("OAUTH_LOGIN", b);
    }

    public boolean isAccentPrimaryBlue() {
        return getBoolean("ACCENT_PRIMARY_BLUE", true);
    }

    public void setAccentPrimaryBlue(boolean b) {
        putBoolean("ACCENT_PRIMARY_BLUE", b);
    }

    public boolean isShowMenuBack() {
        return Boolean.parseBoolean(getString("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void setShowMenuBack(boolean b) {
        putString("SHOW_MENU_BACK", Boolean.toString(b));
    }

    public boolean isShowPortfolioPullDownBanner() {
        return getBoolean("showPortfolioPullDownBanner", true);
    }

    public void setShowPortfolioPullDownBanner(boolean b) {
        putBoolean("showPortfolioPullDownBanner", b);
    }

    public boolean isAllowScreenshots() {
        return getBoolean("ALLOW_SCREENSHOTS", true);
    }

    public void setAllowScreenshots(boolean b) {
        putBoolean("ALLOW_SCREENSHOTS", b);
    }

    public int getContractDetailsShownCounter() {
        return getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void setContractDetailsShownCounter(int cnt) {
        putInt("CONTRACT_DETAILS_SHOWN_COUNTER", cnt);
    }

    public int getBingoShownCounter() {
        return getInt("BINGO_SHOWN_COUNTER");
    }

    public void setBingoShownCounter(int cnt) {
        putInt("BINGO_SHOWN_COUNTER", cnt);
    }

    public boolean isShowLegacyContractDetails() {
        return getBoolean("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public void setShowLegacyContractDetails(boolean showLegacy) {
        putBoolean("SHOW_LEGACY_CONTRACT_DETAILS", showLegacy);
    }

    public boolean isOrderEditAccountData() {
        return getBoolean("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public void setOrderEditAccountData(boolean orderEditAccountData) {
        putBoolean("ORDER_EDIT_ACCOUNT_DATA", orderEditAccountData);
    }

    public boolean isServeRevertToast() {
        return getBoolean("SERVE_REVERT_TOAST", true);
    }

    public void setServeRevertToast(boolean b) {
        putBoolean("SERVE_REVERT_TOAST", b);
    }

    public boolean isPushIdToTelemetryReported() {
        return getBoolean("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public void setPushIdToTelemetryReported(boolean pushIdToTelemetryReported) {
        putBoolean("PUSH_ID_TO_TELEMETRY_REPORTED", pushIdToTelemetryReported);
    }

    public String getAlraFenOrderParams() {
        return getString("BOOK_TRADER_ORDER_PARAMS");
    }

    public void setAlraFenOrderParams(String params) {
        putString("BOOK_TRADER_ORDER_PARAMS", params);
    }

    public boolean isNearestServerDisabled() {
        return !getBoolean("USE_NEAREST_SERVER", true);
    }

    public String getStringUnlessNearestServer(String key) {
        return isNearestServerDisabled() ? null : getString(key);
    }

    public void setEnableReadOnlyLogin(boolean b) {
        putBoolean("ENABLE_READ_ONLY_LOGIN", b);
    }

    public boolean isEnableReadOnlyLogin() {
        return getBoolean("ENABLE_READ_ONLY_LOGIN", false);
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBoolean("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void setRememberMeIntroDisplayed(boolean b) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", b);
    }

    public boolean isMiscUrlsRestSync() {
        return getBoolean("MISC_URLS_REST_SYNC", false);
    }

    public void setMiscUrlsRestSync(boolean b) {
        putBoolean("MISC_URLS_REST_SYNC", b);
    }

    public boolean isGlobalTraderSimulation() {
        return getBoolean("GLOBAL_TRADER_SIMULATION", false);
    }

    public void setGlobalTraderSimulation(boolean b) {
        putBoolean("GLOBAL_TRADER_SIMULATION", b);
    }

    public String getRestTelemetryUrl() {
        return getString("REST_TELEMETRY_URL");
    }

    public void setRestTelemetryUrl(String v) {
        putString("REST_TELEMETRY_URL", v);
    }

    public boolean isAqaMode() {
        return getBoolean("AQA_MODE");
    }

    public void setAqaMode(boolean b) {
        putBoolean("AQA_MODE", b);
    }

    public void setReuters2NossoCustomUrl(String reuters2UrlValue) {
        putString("REUTERS2_NOSSO_CUSTOM_URL", reuters2UrlValue);
    }

    public String getReuters2NossoCustomUrl() {
        return getString("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public boolean isSuppressRatingWizard() {
        return getBoolean("SUPPRESS_RATING_WIZARD", false);
    }

    public void setSuppressRatingWizard(boolean b) {
        putBoolean("SUPPRESS_RATING_WIZARD", b);
    }

    public void setTaxlotNossoCustomUrl(String taxLotValue) {
        putString("TAXLOT_NOSSO_CUSTOM_URL", taxLotValue);
    }

    public String getTaxlotNossoCustomUrl() {
        return getString("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public boolean isWatermarkHidden() {
        return getBoolean("WATERMARK_HIDDEN");
    }

    public void setWatermarkHidden(boolean b) {
        putBoolean("WATERMARK_HIDDEN", b);
    }

    public boolean isDhAuthFailSimulation() {
        return getBoolean("DH_AUTH_FAIL_SIMULATION", false);
    }

    public void setDhAuthFailSimulation(boolean b) {
        putBoolean("DH_AUTH_FAIL_SIMULATION", b);
    }

    public String getGenerateKeysFatalErrorSimulation() {
        return getString("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    public void setGenerateKeysFatalErrorSimulation(String str) {
        putString("GENERATE_KEYS_FATAL_ERROR_SIMULATION", str);
    }

    public boolean isShowLegacyMenu() {
        boolean shouldShowLegacy = true;
        if (control.AllowedFeatures.isNewMenuEnabled()) {
            shouldShowLegacy = getBoolean("SHOW_LEGACY_MENU", false);
        }
        return shouldShowLegacy;
    }

    public boolean isShowFxPrecision() {
        return getBoolean("SHOW_FX_PRECISION", false);
    }

    public void setShowFxPrecision(boolean b) {
        putBoolean("SHOW_FX_PRECISION", b);
    }

    public boolean isComboPositionsEnabled() {
        return getBoolean("COMBO_POSITIONS_ENABLED", true);
    }

    public void setComboPositionsEnabled(Boolean b) {
        putBoolean("COMBO_POSITIONS_ENABLED", b);
    }

    public boolean isUseNsSecureConnect() {
        return getBoolean("USE_NS_SECURE_CONNECT", !utils.ConfigHolder.instance().isDevBuild());
    }

    public void setUseNsSecureConnect(boolean b) {
        putBoolean("USE_NS_SECURE_CONNECT", b);
    }

    public boolean isUseSsl() {
        return getBoolean("USE_SSL", true);
    }

    public void setUseSsl(boolean b) {
        putBoolean("USE_SSL", b);
    }

    public boolean isForceShowSsl() {
        return utils.ConfigHolder.instance().isDevBuild() && getBoolean("FORCE_SHOW_SSL", false);
    }

    public boolean isUseSslEffective(String serverName) {
        boolean urlBasedSslSetting = isSslEnabledInStorage(serverName);
        boolean userDefinedSsl = getBoolean("USE_SSL", urlBasedSslSetting);
        boolean keystoreWarningForced = userDefinedSsl && !urlBasedSslSetting;
        boolean sslForciblyDisabledOnDevBuild = !userDefinedSsl && (urlBasedSslSetting || utils.ConfigHolder.instance().isDevBuild() && isForceShowSsl());
        boolean keepServerSetting = !keystoreWarningForced && !sslForciblyDisabledOnDevBuild;
        if (keepServerSetting) {
            return urlBasedSslSetting;
        }
        return userDefinedSsl;
    }

    public boolean isNonSslConnectionAcceptedByUser() {
        return getBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public void setNonSslConnectionAcceptedByUser(boolean b) {
        putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", b);
    }

    public void loadLiteUserSettings() {
        control.AllowedFeatures af = control.Control.getInstance().getAuthStore();
        if (af == null || !af.hasLiteFlags()) {
            return;
        }
        if (af.isProIconAllowed()) {
            putBoolean("LITE_PRO_ICON_ALLOWED", true);
        }
        putBoolean("LITE_USER", af.isLiteUser());
    }

    public void setPrivacyMode(boolean active) {
        PersistentSettings storage = UserPersistentStorage.current();

        if (storage != null) {
            storage.setLoaded(false);
        }
        putBoolean("PRIVACY_MODE", active);
    }

    public void setRoUname(String val) {
        val = StringUtils.encryptWithMac(val);
        putString("RO_UNAME", val);
    }

    public String getRoUname() {
        String val = getString("RO_UNAME");
        val = StringUtils.decryptWithMac(val);
        return val;
    }

    public void setUname(String val) {
        val = StringUtils.encryptWithMac(val);
        putString("UNAME", val);
    }

    public String getUname() {
        String val = getString("UNAME");
        val = StringUtils.decryptWithMac(val);
        return val;
    }

    public String getSecondFactor() {
        return getString("2ndFactor");
    }

    public void setSecondFactor(String s) {
        putString("2ndFactor", s);
    }

    public boolean isHideWeeklies() {
        return getBoolean("HIDE_WEEKLIES");
    }

    public void setHideWeeklies(boolean b) {
        putBoolean("HIDE_WEEKLIES", b);
    }

    public boolean isTradingViewChart() {
        return getBoolean("TRADING_VIEW_CHART", true);
    }

    public void setTradingViewChart(boolean b) {
        putBoolean("TRADING_VIEW_CHART", b);
    }

    public boolean isRecurringInvestmentsOrderAds() {
        return getBoolean("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void setRecurringInvestmentsOrderAds(boolean b) {
        putBoolean("RECURRING_INVESTMENTS_ORDER_ADS", b);
    }

    public boolean isRecurringInvestmentsPostTradeAds() {
        return getBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public void setRecurringInvestmentsPostTradeAds(boolean b) {
        putBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", b);
    }

    public boolean isTvChartAdChecked() {
        return getBoolean("TV_CHART_AD_CHECKED", false);
    }

    public void setTvChartAdChecked(boolean b) {
        putBoolean("TV_CHART_AD_CHECKED", b);
    }

    public String getAdid() {
        if (utils.ConfigHolder.instance().isTestBuild()) {
            String simulated = getSimulatedAdid();
            if (StringChecks.isNotEmpty(simulated)) {
                return simulated;
            }
        }
        return getString("ADID");
    }

    public void setAdid(String s) {
        putString("ADID", s);
    }

    public String getSimulatedAdid() {
        return getString("SIMULATED_ADID");
    }

    public void setSimulatedAdid(String s) {
        putString("SIMULATED_ADID", s);
    }

    public String getMac() {
        return getString("MAC");
    }

    public void setMac(String s) {
        putString("MAC", s);
    }

    public String getCqeCache() {
        return getString("CQE_CACHE");
    }

    public void setCqeCache(String s) {
        putString("CQE_CACHE", s);
    }

    public String getDeviceManufacture() {
        return getString("DEVICE_MANUFACTURE");
    }

    public String getDeviceVer() {
        return getString("DEVICE_VER");
    }

    public String getOsApiVersion() {
        return getString("OS_API_VERSION");
    }

    public void setOsApiVersion(String s) {
        putString("OS_API_VERSION", s);
    }

    public String getBuildId() {
        return getString("BUILD_ID");
    }

    public void setBuildId(String s) {
        putString("BUILD_ID", s);
    }

    public void setAlraFenFont(int fontSize) {
        putInt("BOOK_TRADER_FONT", fontSize);
    }

    public final void migrateUserNameKeys() {
        if (contains("USERNAME")) {
            String username = getString("USERNAME");
            if (StringChecks.isNotEmpty(username) && utils.ConfigHolder.instance() != null) {
                setUname(username);
            }
            remove("USERNAME");
        }
        if (contains("RO_USER")) {
            String roUser = getString("RO_USER");
            if (StringChecks.isNotEmpty(roUser) && utils.ConfigHolder.instance() != null) {
                setRoUname(roUser);
            }
            remove("RO_USER");
        }
    }

    public final void cleanupInvalidRedirectHosts() {
        for (BaseConnectLogic.HostKey hostAndKey : BaseConnectLogic.REDIRECT_HOST_KEYS) {
            String value = getString(hostAndKey.key());
            if (StringChecks.isNotEmpty(value)) {
                RedirectHost redirectHost = null;
                try {
                    redirectHost = BaseConnectLogic.parseRedirectHost(value);
                } catch (Throwable ignore) {
                }
                if (redirectHost == null) {
                    instance.remove(hostAndKey.key());
                    CommonUtils2.log(String.format("Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\"", hostAndKey.key(), value));
                }
            }
        }
    }

    // Stores the current defaults for keys that are missing from storage
    public final void migrateLegacyKeys() {
        if (!contains("POST_ORDER_STATUS_SCREEN")) {
            setPostOrderStatusScreen(isPostOrderStatusScreen());
        }
        if (!contains("COLOR_CORRECTION_OPTION")) {
            setColorCorrectionOption(isColorCorrectionOption());
        }
        if (!contains("BASIC_DISPLAY_MODE")) {
            setBasicDisplayMode(isBasicDisplayMode());
        }
        if (!contains("TRADING_VIEW_CHART")) {
            setTradingViewChart(isTradingViewChart());
        }
        if (!contains("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")) {
            setShowPositionValueInBaseCurrency(isShowPositionValueInBaseCurrency());
        }
        if (!contains("BEEP_FORTRADE")) {
            setBeepFortrade(isBeepFortrade());
        }
        if (!contains("SAVE_USERNAME")) {
            setSaveUsername(isSaveUsername());
        }
        if (!contains("AUTO_RECONNECT")) {
            setAutoReconnect(isAutoReconnect());
        }
        if (!contains("FUTURE_ROLL")) {
            setFutureRoll(isFutureRoll());
        }
        if (!contains("SHOW_COMPANY_NAME")) {
            setShowCompanyName(false);
        }
    }

    public void initStorage() {
        migrateUserNameKeys();
        cleanupInvalidRedirectHosts();
        migrateLegacyKeys();
    }

    public final void applyLargerCharts(boolean firstRun) {
        if (firstRun) {
            setLargerCharts(true);
        }
    }

    public final void applyNavMenuDeprecation(boolean firstRun) {
        if (firstRun) {
            setNavMenuDeprecationBannerDismissed(true);
        }
    }

    public final void initQd4ItemsHighlight(BaseTwsPlatform.UpgradeState upgradeState) {
        if (getInt("QD4_ITEMS_HIGHLIGHT", -1) == -1) {
            boolean isUpgrade = upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE;
            putInt("QD4_ITEMS_HIGHLIGHT", isUpgrade ? 7 : 0);
        }
    }

    public long getMiscUrlsUpdateTime() {
        return getLong("MISC_URLS_UPDATE_TIME", 0L);
    }

    public void setMiscUrlsUpdateTime(long v) {
        putLong("MISC_URLS_UPDATE_TIME", v);
    }

    public final void setServeDefaults(boolean firstRun) {
        if (firstRun) {
            setServeOptIn(false);
            setServeRevertToast(false);
        }
    }

    public final void setTicksColorSchemaDefaults(boolean isNewUser) {
        if (!isSet("TICK_COLORS_SCHEMA")) {
            if (isNewUser) {
                if (LanguageManager.isChineseOrJapanese()) {
                    setTicksColorSchema(TicksColorSchema.PN_RED_GREEN);
                } else {
                    final TicksColorSchema defaultColorSchema = TicksColorSchema.byCodeName("Regular");
                    TicksColorSchema ticksColorSchema = defaultColorSchema != null ? defaultColorSchema : TicksColorSchema.PN_GREEN_RED;
                    setTicksColorSchema(ticksColorSchema);
                }
            } else {
                setTicksColorSchema(TicksColorSchema.PN_GREEN_RED);
            }
        }
    }

    public TicksColorSchema getTicksColorSchema() {
        TicksColorSchema ticksColorSchema = TicksColorSchema.byCodeName(getString("TICK_COLORS_SCHEMA", "Regular"));
        if (ticksColorSchema == null) {
            logger.warning("It should not happen, but unknown color schema setting arrived for Positive/Negative color pair. Fall back to Green/Red.");
            ticksColorSchema = TicksColorSchema.PN_GREEN_RED;
        }
        return ticksColorSchema;
    }

    public void setTicksColorSchema(TicksColorSchema schema) {
        putString("TICK_COLORS_SCHEMA", schema.codeName());
        ColumnIconRegistry.INSTANCE.reset();
    }

    public boolean isPnRedGreen() {
        return getTicksColorSchema() == TicksColorSchema.PN_RED_GREEN;
    }

    public void setCrashOnInit(boolean flag) {
        putBoolean("CRASH_ON_INIT", flag);
    }

    public boolean isCrashOnInit() {
        return getBoolean("CRASH_ON_INIT");
    }

    public boolean isLargerCharts() {
        return getBoolean("LARGER_CHARTS", false);
    }

    public void setLargerCharts(boolean b) {
        putBoolean("LARGER_CHARTS", b);
    }

    public boolean isPartitionInfoSeen() {
        return getBoolean("PARTITION_INFO_SEEN", false);
    }

    public void setPartitionInfoSeen(boolean b) {
        putBoolean("PARTITION_INFO_SEEN", b);
    }

    public boolean isPrivateSpaceBottomSheetDisabled() {
        return getBoolean("PRIVATE_SPACE_BOTTOM_SHEET_DISABLED", true);
    }

    public void setPrivateSpaceBottomSheetDisabled(boolean disabled) {
        putBoolean("PRIVATE_SPACE_BOTTOM_SHEET_DISABLED", disabled);
    }

    public boolean isPrivateSpaceWarningDisabled() {
        return getBoolean("PRIVATE_SPACE_WARNING_DISABLED", true);
    }

    public void setPrivateSpaceWarningDisabled(boolean disabled) {
        putBoolean("PRIVATE_SPACE_WARNING_DISABLED", disabled);
    }

    public void initDefaults(BaseTwsPlatform.UpgradeState upgradeState) {
        boolean isNewUser = upgradeState == BaseTwsPlatform.UpgradeState.NEW_USER;
        setTicksColorSchemaDefaults(isNewUser);
        setServeDefaults(isNewUser);
        initQd4ItemsHighlight(upgradeState);
        applyLargerCharts(isNewUser);
        applyNavMenuDeprecation(isNewUser);
        applyPrivateSpaceDefaults(false);
        boolean isUpgradeUser = upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE;
        OrderEntryIntro.initDefaults(isUpgradeUser);
        detectProperRegion(isUpgradeUser);
        if (!contains("UNLIMITED_TRADES_INTRO_DISMISSED")) {
            setUnlimitedTradesIntroDismissed(isNewUser);
        }
    }

    public final void applyPrivateSpaceDefaults(boolean enabled) {
        if (!contains("PRIVATE_SPACE_WARNING_DISABLED")) {
            setPrivateSpaceWarningDisabled(!enabled);
        }
        if (!contains("PRIVATE_SPACE_BOTTOM_SHEET_DISABLED")) {
            setPrivateSpaceBottomSheetDisabled(!enabled);
        }
    }

    public final void detectProperRegion(boolean useDefaultRegion) {
        if (!control.AllowedFeatures.isRegionalBuild()) {
            return;
        }
        String regionCode = getPartnerRegion();
        Region region;
        if (StringChecks.isNotEmpty(regionCode)) {
            region = Region.findRegion(new AuthCode(regionCode));
        } else if (useDefaultRegion) {
            region = Region.Companion.getDefault();
        } else {
            region = null;
        }
        if (region == null) {
            // Attempt to find installed
            List<Region> installed = PartnerAppDetector.getInstalledProviders();

            int numProviders = installed.size();
            if (numProviders == 1) {
                region = installed.get(0);
                logger.log("detectProperRegion installed app for region::" + region, true);
            } else {
                logger.debug(numProviders == 0
                        ? "detectProperRegion: no installation found, do search in ALL regions"
                        : "detectProperRegion: found installation for next regions:" + installed);
                Pair<String, Region> simLocationAndRegion = PartnerAppDetector.findProviderPair(numProviders != 0 ? installed : Region.Companion.getRegions());
                Region detectedRegion = simLocationAndRegion.second;
                if (detectedRegion != null) {
                    region = detectedRegion;
                    logger.log(String.format("detectProperRegion: detected region per sim country=%s::%s", simLocationAndRegion.first, detectedRegion), true);
                } else {
                    // Non-NULL value as default
                    region = Region.Companion.getNONE();
                    logger.log(String.format("detectProperRegion: no region found per sim country=%s, set %s", simLocationAndRegion.first, region), true);
                }
            }
        }
        if (!CommonUtils2.isEqual(regionCode, region.getRegionCode())) {
            setPartnerRegion(region.getRegionCode());
            logger.log(String.format("Northbank: region-code update %s -> %s", regionCode, region.getRegionCode()), true);
        } else {
            logger.log(String.format("Northbank: region-code=%s", regionCode), true);
        }
    }

    /** The chart and display preferences, reachable as ConfigStorage.ChartPreferencesHolder too. */
    public static class ChartPreferencesHolder extends atws.shared.persistent.ChartPreferencesHolder {
        private ChartPreferencesHolder() {
        }
    }

    // ---- settings read and written under the names their callers use

    public boolean isJaltaVioShown() {
        return isShowJaltaVio();
    }

    public void setChangeSource(String value) {
        setChartPeriodChanger(value);
    }

    public void setTimePeriod(String value) {
        setChartPeriod(value);
    }

    public void setBarSize(String value) {
        setChartBarSize(value);
    }

    public boolean isRthOnly() {
        return !isChartOrth();
    }

    public boolean isVolumeShown() {
        return getBoolean("VOLUME_SHOWN", true);
    }

    public boolean isExtrasShown() {
        return isChartIndicators();
    }

    public void setLastTimePeriod(String value) {
        setChartPeriod(value);
    }

    public boolean isStudyLabelsEnabled() {
        return isChartAnnotations();
    }

    public void setColumnSettings(String value) {
        setSwitchingColumnConfig(value);
    }

    /** The screens keep the menu drawer while a user is logged in. */
    public boolean isPersistentFlagEnabled() {
        return control.Control.getInstance().isLoggedIn();
    }

    public boolean isPrivacyModeDefault() {
        return isPrivacyMode();
    }

    public boolean isSystemThemeEnabled() {
        return getBoolean("SYSTEM_THEME_ENABLED", true);
    }

    public boolean isGcEnabledOnLimit() {
        return getBoolean("GC_ENABLED_ON_LIMIT", false);
    }

    public boolean isPrivacyPersistedDefault() {
        return isAllowScreenshots();
    }

    public boolean openMenuOnBack() {
        return getBoolean("OPEN_MENU_ON_BACK", true);
    }

    public boolean isPortfolioSortAscending() {
        return isPortfolioSortingAscending();
    }

    public boolean isPortfolioSortAbsolute() {
        return isPortfolioSortingAbs();
    }

    public boolean isCrossPlatformEnabled() {
        return getBoolean("CROSS_PLATFORM_ENABLED", false);
    }

    public boolean isPersistentEnabled() {
        return getBoolean("PERSISTENT_ENABLED", true);
    }

    public boolean isPromptDismissed() {
        return getBoolean("PROMPT_DISMISSED", false);
    }

    public boolean isResetOnAccountChange() {
        return getBoolean("RESET_ON_ACCOUNT_CHANGE", false);
    }

    public boolean isInitialMtaCreated() {
        return getBoolean("INITIAL_MTA_CREATED", false);
    }

    public void setInitialMtaCreated(boolean value) {
        putBoolean("INITIAL_MTA_CREATED", value);
    }

    public boolean isEmaEnabled() {
        return getBoolean("EMA_ENABLED", true);
    }

    public boolean isMtaDefaultsDisabled() {
        return getBoolean("MTA_DEFAULTS_DISABLED", false);
    }

    public void setMtaIntroAccepted(boolean value) {
        putBoolean("MTA_INTRO_ACCEPTED", value);
    }

    public boolean isDefaultsApplied() {
        return getBoolean("DEFAULTS_APPLIED", false);
    }

    public void setDefaultsApplied(boolean value) {
        putBoolean("DEFAULTS_APPLIED", value);
    }

    public boolean isPendingLoginFlag() {
        return getBoolean("PENDING_LOGIN_FLAG", false);
    }

    public void setPendingLoginFlag(boolean value) {
        putBoolean("PENDING_LOGIN_FLAG", value);
    }

    public void setNewUser(boolean value) {
        putBoolean("NEW_USER", value);
    }

    public boolean isLiveUser() {
        return getBoolean("LIVE_USER", false);
    }

    public void setAccountEnabled(boolean value) {
        putBoolean("ACCOUNT_ENABLED", value);
    }

    public void setSessionPersisted(boolean value) {
        putBoolean("SESSION_PERSISTED", value);
    }

    public boolean useGenericUrlKeys() {
        return getBoolean("GENERIC_URL_KEYS", false);
    }

    public boolean isPaidForMd() {
        return getBoolean("PAID_FOR_MD", false);
    }

    public boolean isStudiesEnabled() {
        return getBoolean("STUDIES_ENABLED", true);
    }

    public boolean isChartFitScreen() {
        return getBoolean("CHART_FIT_SCREEN", true);
    }

    public boolean isTradingNoticeShown() {
        return getBoolean("TRADING_NOTICE_SHOWN", false);
    }

    public void setTradingNoticeShown(boolean value) {
        putBoolean("TRADING_NOTICE_SHOWN", value);
    }

    public void setNewInterfaceEnabled(boolean value) {
        putBoolean("NEW_INTERFACE_ENABLED", value);
    }

    public boolean isUpgradeChecked() {
        return getBoolean("UPGRADE_CHECKED", false);
    }

    public void setShowChartNotice(boolean value) {
        putBoolean("SHOW_CHART_NOTICE", value);
    }

    public void setUpgradeChecked(boolean value) {
        putBoolean("UPGRADE_CHECKED", value);
    }

    public boolean isShowChartNotice() {
        return getBoolean("SHOW_CHART_NOTICE", false);
    }

    public void setShowExtraView(boolean value) {
        putBoolean("SHOW_EXTRA_VIEW", value);
    }

    public boolean isShowExtraView() {
        return getBoolean("SHOW_EXTRA_VIEW", false);
    }

    public void setChartHintShown(boolean value) {
        putBoolean("CHART_HINT_SHOWN", value);
    }

    public boolean isQuoteDetailsHintEnabled() {
        return getBoolean("QUOTE_DETAILS_HINT_ENABLED", true);
    }

    public boolean isQuoteDetailsHintDue() {
        return getBoolean("QUOTE_DETAILS_HINT_DUE", true);
    }

    public void setQuoteDetailsHintDue(boolean value) {
        putBoolean("QUOTE_DETAILS_HINT_DUE", value);
    }

    public void setNewChartModeTooltipPending(boolean value) {
        putBoolean("NEW_CHART_MODE_TOOLTIP_PENDING", value);
    }

    public boolean isTvChartMode() {
        return isTradingViewChart();
    }

    public boolean isNewChartModeTooltipPending() {
        return getBoolean("NEW_CHART_MODE_TOOLTIP_PENDING", true);
    }

    public void set2ndFactor(String value) {
        setSecondFactor(value);
    }

    public boolean isKeepLoggedIn() {
        return getBoolean("KEEP_LOGGED_IN", false);
    }

    public void setLanguageChangedFlag(boolean value) {
        setLanguageChanged(value);
    }

    public boolean isLogoEnabled() {
        return getBoolean("LOGO_ENABLED", true);
    }

    public void setAdsDialogShown(boolean value) {
        putBoolean("ADS_DIALOG_SHOWN", value);
    }

    public boolean isRememberMeEnabled() {
        return getBoolean("REMEMBER_ME_ENABLED", true);
    }

    public void setRememberMe(boolean value) {
        putBoolean("REMEMBER_ME", value);
    }

    public boolean isRememberMeAcknowledged() {
        return isRememberMeIntroDisplayed();
    }

    public boolean isSslSwitchVisible() {
        return isForceShowSsl();
    }

    public boolean isFreeTrialHintShown() {
        return getBoolean("FREE_TRIAL_HINT_SHOWN", false);
    }

    public void setFreeTrialHintShown(boolean value) {
        putBoolean("FREE_TRIAL_HINT_SHOWN", value);
    }

    public boolean isLorvaViaRecoveryDeclined() {
        return isLorvaViaRecoveryDialogDeclined();
    }

    public boolean isIncludeEmpty() {
        return isPortfolioShowZeroPositions();
    }

    public boolean isPartitioned() {
        return getBoolean("PARTITIONED", false);
    }

    public boolean isZeroFlagEnabled() {
        return getBoolean("ZERO_FLAG_ENABLED", false);
    }

    public boolean isLanguageSelectionEnabled() {
        return isLanguageEnabled();
    }

    public boolean isFxPreciseOrdersEnabled() {
        return isAllowFxPreciseOrders();
    }

    public boolean isFxPrecisionEnabled() {
        return isShowFxPrecision();
    }

    public boolean isLegacyMenuEnabled() {
        return isShowLegacyMenu();
    }

    public boolean isLegacyNavReverted() {
        return getBoolean("LEGACY_NAV_REVERTED", false);
    }

    public void setLegacyNavReverted(boolean value) {
        putBoolean("LEGACY_NAV_REVERTED", value);
    }

    public boolean isIpEnabled() {
        return getBoolean("IP_ENABLED", false);
    }

    public boolean isFxEnabled() {
        return getBoolean("FX_ENABLED", false);
    }

    public void setIpvEnabled(boolean value) {
        putBoolean("IPV_ENABLED", value);
    }

    public boolean isPositionCurrencyEnabled() {
        return isShowPositionValueInBaseCurrency();
    }

    public boolean isStoreTokenEnabled() {
        return getBoolean("STORE_TOKEN_ENABLED", true);
    }

    public boolean isChartEnabled() {
        return isChartStudies() || isTradingViewChart() || getBoolean("CHART_ENABLED", true);
    }

    public void setForecastBannerFlag(boolean value) {
        putBoolean("FORECAST_BANNER_FLAG", value);
    }

    public void setPostTradePushSheetShown(boolean value) {
        putBoolean("POST_TRADE_PUSH_SHEET_SHOWN", value);
    }

    public void setImpactPushSheetShown(boolean value) {
        putBoolean("IMPACT_PUSH_SHEET_SHOWN", value);
    }

    public boolean isForYouEnabled() {
        return getBoolean("FOR_YOU_ENABLED", true);
    }

    public boolean isPrivacyModeEnabled() {
        return isPrivacyMode();
    }

    public boolean isShowDescriptions() {
        return getBoolean("SHOW_DESCRIPTIONS", false);
    }

    public boolean isShowRegionSelector() {
        return isPartnerShowRegionSelector();
    }

    public boolean isUseNearestServer() {
        return !isNearestServerDisabled();
    }

    public boolean isPushTestCipher() {
        return isRaltaRaTestCipher();
    }

    public boolean isPushDebugInNotificationBar() {
        return isRaltaRaDebugInNotificationBar();
    }

    public boolean isKeyQaMode() {
        return isLorvaViaQaMode();
    }

    public boolean isPushExtendedLog() {
        return isRaltaRaExtendedLog();
    }

    public void setSyncColumns(boolean value) {
        setSyncColumnsLayout(value);
    }

    public boolean isCloseFirst() {
        return getBoolean("CLOSE_FIRST", false);
    }

    public boolean useLegacyContractDetails() {
        return isShowLegacyContractDetails();
    }

    public void setUseLegacyContractDetails(boolean useLegacy) {
        setShowLegacyContractDetails(useLegacy);
    }

    public boolean isButtonsOrderReversed() {
        return isTradeButtonSellBuy();
    }

    public boolean isSliderCompleted() {
        return getBoolean("SLIDER_COMPLETED", false);
    }

    public boolean isLoginShown() {
        return getBoolean("LOGIN_SHOWN", false);
    }

    public void setLoginShown(boolean value) {
        putBoolean("LOGIN_SHOWN", value);
    }

    public void setWelcomeDismissed(boolean value) {
        putBoolean("WELCOME_DISMISSED", value);
    }

    public boolean isLiveModeEnabled() {
        return getBoolean("LIVE_MODE_ENABLED", true);
    }

    public boolean isSaveUsernameEnabled() {
        return isSaveUsername();
    }

    public boolean isDsaAdsAllowed() {
        return isDsaAdsShowAllowed();
    }

    public void setDsaAdsAllowed(boolean value) {
        setDsaAdsShowAllowed(value);
    }

    public void setLastLoginSecondFactor(boolean value) {
        setDsaAdsLastPaidSecondFactor(value);
    }

    public boolean isLastLoginSecondFactor() {
        return isDsaAdsLastPaidSecondFactor();
    }

    public void setLocalDataDeleted(boolean value) {
        putBoolean("LOCAL_DATA_DELETED", value);
    }

    public void setLorvaViaUuidRecoveryRequired(boolean value) {
        putBoolean("LORVA_VIA_UUID_RECOVERY_REQUIRED", value);
    }

    public void setPostTradeScreenEnabled(boolean value) {
        setPostOrderStatusScreen(value);
    }

    public boolean isRecurringInvestmentBadgeEnabled() {
        return getBoolean("RECURRING_INVESTMENT_BADGE_ENABLED", true);
    }

    public boolean isPostTradeAutoRefresh() {
        return getBoolean("POST_TRADE_AUTO_REFRESH", true);
    }

    public void setPostTradeAutoRefresh(boolean value) {
        putBoolean("POST_TRADE_AUTO_REFRESH", value);
    }

    public boolean isInteractiveAdvisorsShown() {
        return getBoolean("INTERACTIVE_ADVISORS_SHOWN", false);
    }

    public void setInteractiveAdvisorsShown(boolean value) {
        putBoolean("INTERACTIVE_ADVISORS_SHOWN", value);
    }

    public boolean useForexPortfolio() {
        return isFxPortfolio();
    }

    public boolean useFallbackDescription() {
        return getBoolean("FALLBACK_DESCRIPTION", false);
    }

    public boolean showExtendedDescription() {
        return getBoolean("SHOW_EXTENDED_DESCRIPTION", false);
    }

    /** The chart kind that the full-screen chart restarted with (FullScreenChartActivity.restart) opens: what isTradingViewPreferred reads. */
    public void setRestartFlag(boolean value) {
        setTradingViewChart(value);
    }

    public boolean isTradingViewPreferred() {
        return isTradingViewChart();
    }

    public boolean useQuoteKeyAsSymbol() {
        return getBoolean("QUOTE_KEY_AS_SYMBOL", false);
    }

    public boolean useLoginActivityClass() {
        return getBoolean("LOGIN_ACTIVITY_CLASS", false);
    }

    public boolean isSecureLoginEnabled() {
        return getBoolean("SECURE_LOGIN_ENABLED", true);
    }

    public boolean isDefaultStudySelected() {
        return getBoolean("DEFAULT_STUDY_SELECTED", false);
    }

    public void setDefaultStudySelected(boolean value) {
        putBoolean("DEFAULT_STUDY_SELECTED", value);
    }

    public boolean isForexChartEnabled() {
        return getBoolean("FOREX_CHART_ENABLED", true);
    }

    public void setActivePeriod(String value) {
        setChartPeriod(value);
    }

    public void setPeriodChanger(String value) {
        setChartPeriodChanger(value);
    }

    public void setFullPeriod(String value) {
        setDefaultFullChartPeriod(value);
    }

    public boolean areStudiesEnabled() {
        return getBoolean("STUDIES_ENABLED", true);
    }

    public boolean allFarmsEnabled() {
        return getBoolean("ALL_FARMS_ENABLED", false);
    }

    public void setFilterEnabled(boolean value) {
        putBoolean("FILTER_ENABLED", value);
    }

    public boolean isFilterEnabled() {
        return getBoolean("FILTER_ENABLED", false);
    }

    /** The chart's stored bar size; empty while none is stored (the chart then takes the nearest allowed one). */
    public String getBarSize() {
        String barSize = getChartBarSize();
        return barSize != null ? barSize : "";
    }

    public String getTimePeriod(String defaultPeriod) {
        return getChartPeriodOrDefault(defaultPeriod);
    }

    public String getDefaultPeriod() {
        return getChartPeriod();
    }

    public String getActivePeriod() {
        return getChartPeriod();
    }

    public String getFullPeriod() {
        return getDefaultFullChartPeriod();
    }

    public String getPeriodChanger() {
        return getChartPeriodChanger();
    }

    public String getDefaultConverterChartPeriod() {
        return getConverterChartPeriod();
    }

    /** The chart's series mode is its chart type (lines, bars, candles). */
    public String getSeriesMode() {
        return getChartType();
    }

    public String getColumnSettings() {
        return getSwitchingColumnConfig();
    }

    public String studiesOn() {
        return getChartStudyGroupConfig();
    }

    public String studyDefinitions() {
        return getChartStudyConfig();
    }

    public String get2ndFactor() {
        return getSecondFactor();
    }

    public String getBankEnvironment() {
        return getPartnerEnvironment();
    }

    public String getPushServiceFarm() {
        return getRaltaRaServiceFarm();
    }

    public boolean getRememberMe() {
        return getBoolean("REMEMBER_ME", false);
    }

    public boolean getRememberChoice() {
        return getBoolean("SSL_REMEMBER_CHOICE", false);
    }

    public boolean getPartitionFlag() {
        return getBoolean("PARTITION_FLAG", true);
    }

    public boolean getSubsectionFlag() {
        return getBoolean("SUBSECTION_FLAG", true);
    }

    /** Whether orders of the converter are confirmed in the accessible confirmation dialog. */
    public boolean getOrderPreference() {
        return getBoolean("ORDER_PREFERENCE_ACCESSIBLE", false);
    }

    public void saveSorting(PortfolioSorting sorting, boolean ascending, boolean absolute) {
        setPortfolioSorting(sorting, ascending, absolute);
    }

    /** A stored value of this name (a setting that tools ask for by name). */
    public String getParameter(String name) {
        return getString(name);
    }

    /** A host name, optionally with a port: letters, digits, dots and dashes. */
    public boolean isHostValid(String host) {
        return host != null && host.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]{1,5})?");
    }

    /** Whether the user may switch SSL for this gateway: it is one the host storage knows as SSL. */
    public static boolean isSslAllowedFor(String gateway) {
        return gateway != null && isSslEnabledInStorage(gateway);
    }

    public boolean isUseSslFor(String gateway) {
        return isUseSslEffective(gateway);
    }

    public boolean isSslEnabled(String host) {
        return isUseSslEffective(host);
    }

    /** Whether the legacy navigation was reverted by the user (reported to telemetry). */
    public boolean revertLegacyNav() {
        return isLegacyNavReverted();
    }

    /** Settings that depend on the session: the region of regional builds. */
    public void prepareSettings() {
        detectProperRegion(false);
    }

    private final java.util.List<atws.activity.base.Refreshable> m_listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Listeners are refreshed (on the main thread) whenever a setting changes. */
    public void addListener(atws.activity.base.Refreshable listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(atws.activity.base.Refreshable listener) {
        m_listeners.remove(listener);
    }

    @Override
    protected void onValueChanged(String key) {
        for (atws.activity.base.Refreshable listener : m_listeners) {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                listener.refresh();
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::refresh);
            }
        }
    }

    public boolean isOfflineMode() {
        return getBoolean("OFFLINE_MODE", false);
    }

    /** Set while the settings of one user are moved to another (no screen should act meanwhile). */
    public boolean isTransitionInProgress() {
        return getBoolean("TRANSITION_IN_PROGRESS", false);
    }

    // ---- more settings under the names their callers use

    public static final atws.shared.persistent.ChartPreferencesHolder chartPreferencesHolder = atws.shared.persistent.ChartPreferencesHolder.instance;

    /** Reads the stored "UUID changed" flag of the current configuration. */
    public static final java.util.function.Supplier<Boolean> UUID_CHANGED = () -> instance != null && instance.isUuidChanged();

    public boolean chartTraderEnabled() {
        return getBoolean("CHART_TRADER_ENABLED", true);
    }

    public int getInvalidCredentialsState() {
        return getInt("INVALID_CREDENTIALS_STATE", 0);
    }

    /** A link of this type stored in the configuration, null when none. */
    public String getLinkUrl(links.LinkType type) {
        return getString("LINK_URL_" + type.key());
    }

    public boolean isDebugEnabled() {
        return isDebug();
    }

    /** Whether contract descriptions are shown (the description column). */
    public boolean isEnabled() {
        return isShowDescriptions();
    }

    public void setShowDescriptions(boolean value) {
        putBoolean("SHOW_DESCRIPTIONS", value);
    }

    public boolean isNumericPinEnabled() {
        return isLorvaViaPinNumersOnly();
    }

    public void setLorvaViaPinNumeric(boolean numeric) {
        setLorvaViaPinNumersOnly(numeric);
    }

    /** Privacy mode can be offered when the user's features allow it. */
    public boolean isPrivacyModeAvailable() {
        return control.AllowedFeatures.privacyMode.isAllowed(true);
    }

    public boolean isPrivacyToggleEnabled() {
        return isPrivacyModeAvailable();
    }

    public void setPrivacyModeEnabled(boolean enabled) {
        setPrivacyMode(enabled);
    }

    public boolean privacyModeEnabled() {
        return isPrivacyModeEnabled();
    }

    public boolean hideExtraInfo() {
        return isPrivacyMode();
    }

    public boolean isPrivacyHidden() {
        return isPrivacyMode();
    }

    public boolean isSymbolHidden() {
        return isPrivacyMode();
    }

    public boolean isProduction() {
        return !isDevBuild();
    }

    public boolean isSortPending() {
        return getBoolean("PORTFOLIO_SORT_PENDING", false);
    }

    public void setSortPending(boolean pending) {
        putBoolean("PORTFOLIO_SORT_PENDING", pending);
    }

    public boolean isTstLoginEnabled() {
        return getBoolean("TST_LOGIN_ENABLED", true);
    }

    public void setAccountAlias(String alias) {
        putString("ACCOUNT_ALIAS", alias);
    }

    public void setActivationPending(boolean pending) {
        putBoolean("LORVA_VIA_ACTIVATION_PENDING", pending);
    }

    public void setBankEnvironment(String environment) {
        setPartnerEnvironment(environment);
    }

    public void setExtendedLog(boolean value) {
        putBoolean("EXTENDED_LOG", value);
    }

    public void setFxEnabled(boolean value) {
        putBoolean("FX_ENABLED", value);
    }

    public void setIpEnabled(boolean value) {
        putBoolean("IP_ENABLED", value);
    }

    public void setKeyQaMode(boolean value) {
        setLorvaViaQaMode(value);
    }

    public void setPushDebugInNotificationBar(boolean value) {
        setRaltaRaDebugInNotificationBar(value);
    }

    public void setPushExtendedLog(boolean value) {
        setRaltaRaExtendedLog(value);
    }

    public void setPushTestCipher(boolean value) {
        putBoolean("IB_PUSH_TEST_CIPHER", value);
    }

    public void setShowRegionSelector(boolean value) {
        setPartnerShowRegionSelector(value);
    }

    public void setUseNearestServer(boolean value) {
        putBoolean("USE_NEAREST_SERVER", value);
    }

    public void setRecurringInvestmentFlag(boolean value) {
        putBoolean("RECURRING_INVESTMENT_BADGE_ENABLED", value);
    }

    public boolean showRecurringInvestmentHint() {
        return getBoolean("SHOW_RECURRING_INVESTMENT_HINT", true);
    }

    public void setShowRecurringInvestmentHint(boolean value) {
        putBoolean("SHOW_RECURRING_INVESTMENT_HINT", value);
    }

    /** The region that replaces the detected one; null clears it. */
    public void setRegionOverride(String region) {
        putString("REGION_OVERRIDE", region);
    }

    public void setSeriesMode(String mode) {
        setChartType(mode);
    }

    public void setStudyConfig(String config) {
        setChartStudyConfig(config);
    }

    public void setStudyGroups(String groups) {
        setChartStudyGroupConfig(groups);
    }

    public void setTradePressed(boolean pressed) {
        putBoolean("WELCOME_TRADE_PRESSED", pressed);
    }

    public void allowCameraForDomain(String domain) {
        addCameraPermission(domain);
    }

    public boolean isCameraDomainAllowed(String domain) {
        return hasCameraPermission(domain);
    }

    public void resetDomainPermissions() {
        clearDomainCameraPermissions();
    }

    public boolean allowsLanguageSettings() {
        return isLanguageSelectionEnabled();
    }

    public boolean baseOverlayDisabled() {
        return getBoolean("BASE_OVERLAY_DISABLED", false);
    }

    public boolean extraOverlayEnabled() {
        return isIncreasedContrast();
    }

    public boolean dialogThemeDisabled() {
        return getBoolean("DIALOG_THEME_DISABLED", false);
    }

    /** The colour-vision correction of the colour schemas. */
    public boolean colorVision() {
        return isColorCorrectionOption();
    }

    public boolean darkPalette() {
        return isIncreasedContrast();
    }

    public TicksColorSchema primaryColorSchema() {
        return getTicksColorSchema();
    }

    public BuySellColorSchema secondaryColorSchema() {
        return getBuySellColorSchema();
    }

    public boolean nightMode() {
        return getBoolean("NIGHT_MODE", false);
    }

    public boolean clearHighlightBit(int bit) {
        return disableQd4ItemHighlight(bit);
    }

    public boolean getDisplayMode() {
        return isBasicDisplayMode();
    }

    public void setDisplayMode(boolean basic) {
        setBasicDisplayMode(basic);
    }

    public boolean isAdvisor() {
        return getBoolean("IS_ADVISOR", false);
    }

    public boolean isDebugNavEnabled() {
        return getBoolean("DEBUG_NAV_ENABLED", false);
    }

    public boolean isDeprecationBannerDismissed() {
        return isNavMenuDeprecationBannerDismissed();
    }

    public void setDeprecationBannerDismissed(boolean value) {
        setNavMenuDeprecationBannerDismissed(value);
    }

    public boolean isExtendedWatchlistDataEnabled() {
        return getBoolean("EXTENDED_WATCHLIST_DATA", false);
    }

    public boolean isFxPreciseOrdersSupported() {
        return isAllowFxPreciseOrders();
    }

    public boolean isGroupingEnabled() {
        return getBoolean("UNLIMITED_TRADES_GROUPING", false);
    }

    public boolean isIgnoreSslErrors() {
        return isDbgSkipWebSsl();
    }

    public boolean isLiteAccountVersion() {
        return isLiteUser();
    }

    public boolean isLogoutAllowed() {
        return getBoolean("LOGOUT_ALLOWED", true);
    }

    public boolean isLorvaViaLandingEnabled() {
        return isLorvaViaInNavmenu();
    }

    public boolean isNavMenuEnabled() {
        return isLegacyMenuEnabled();
    }

    public boolean isNewNavMenuEnabled() {
        // DefaultNavMenu's NavMenuBuilder2 serves the nav menu drawer (NavMenuBuilder reads its keys), AccountMenuItems the account menu
        return isNavMenuEnabled();
    }

    public boolean isPnlInPercent() {
        return isUnlimitedTradesPnlInPercentage();
    }

    public void setPnlInPercent(boolean value) {
        setUnlimitedTradesPnlInPercentage(value);
    }

    public boolean isPreviewSupported() {
        return getBoolean("PREVIEW_SUPPORTED", true);
    }

    /** The push token was handed to the push server. */
    public boolean isPushRegistered() {
        return getGcmToRaltara() > 0;
    }

    public boolean isRatingWizardDisabled() {
        return isSuppressRatingWizard();
    }

    public void setRatingSuppressed(boolean value) {
        setSuppressRatingWizard(value);
    }

    public boolean isShowMenuOnExit() {
        return isShowMenuBack();
    }

    public void setShowMenuOnExit(boolean value) {
        setShowMenuBack(value);
    }

    public boolean isSkipExchangeSelectionEnabled() {
        return getBoolean("SKIP_EXCHANGE_SELECTION", false);
    }

    public boolean isSwapBuySellButtons() {
        return isTradeButtonSellBuy();
    }

    public void setSwapBuySellButtons(boolean value) {
        setTradeButtonSellBuy(value);
    }

    public boolean isTradesBannerDismissed() {
        return isUnlimitedTradesIntroDismissed();
    }

    public void setTradesBannerDismissed(boolean value) {
        setUnlimitedTradesIntroDismissed(value);
    }

    public boolean isWebAppV2() {
        return getBoolean("WEB_APP_V2", false);
    }

    public String providerRegion() {
        return getPartnerRegion();
    }

    public void setAbFeaturesTime(long time) {
        putLong("AB_FEATURES_TIME", time);
    }

    public void setMiscUrlsUpdated(boolean updated) {
        putBoolean("MISC_URLS_UPDATED", updated);
        if (updated) {
            setMiscUrlsUpdateTime(System.currentTimeMillis());
        }
    }

    public boolean showCompanyName() {
        return isShowCompanyName();
    }

    public boolean showTradeCurrency() {
        return getBoolean("SHOW_TRADE_CURRENCY", false);
    }

    public boolean skipDefaultTotals() {
        return getBoolean("SKIP_DEFAULT_TOTALS", false);
    }

    public boolean useCompanyNameFallback() {
        return useFallbackDescription();
    }

    public boolean isServicesMenuDismissed() {
        return getBoolean("SERVICES_MENU_DISMISSED", false);
    }

    public void setServicesMenuDismissed(boolean value) {
        putBoolean("SERVICES_MENU_DISMISSED", value);
    }

    public boolean isHsbcRegionSet() {
        String region = getPartnerRegion();
        return region != null && !region.isEmpty();
    }

    public String getHsbcRegion() {
        return getPartnerRegion();
    }

    public void setHsbcRegion(String region) {
        setPartnerRegion(region);
    }

    /** The partner build asks for the region before the login. */
    public boolean isRegionRequired() {
        return isPartnerShowRegionSelector();
    }

    public boolean getUseSsl() {
        return isUseSsl();
    }

    public boolean getPrivateSpaceWarningDismissed() {
        return isPrivateSpaceWarningDisabled();
    }

    public void setPrivateSpaceWarningDismissed(boolean value) {
        setPrivateSpaceWarningDisabled(value);
    }
}
