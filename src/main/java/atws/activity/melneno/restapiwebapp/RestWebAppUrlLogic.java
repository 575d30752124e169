package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Pair;

import account.Account;

import app.locale.LanguageManager;
import app.logging.StringUtils;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ThemeUtils;
import atws.shared.web.WebAppParams;

import control.Control;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TimeZone;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ConfigHolder;
import utils.UrlBuilder;

import melneno.WebViewUrl;

/**
 * Builds the address of a REST web app from its params (base and relative URL, query) and the
 * common parameters (account, language, theme, time zone, ...), after making sure that the SSO
 * parameters of the page are there (unless the params skip SSO), and gives it to the host to load.
 * The SSO user id and token reach the page through the $app bridge, not through the address.
 */
public class RestWebAppUrlLogic extends UrlBuilder {

    /**
     * How the contract id goes into the address: APPEND adds it as a query parameter, REPLACE puts
     * it in place of the {conid} placeholder of the address.
     */
    public enum UrlParamInjectMethod {
        APPEND,
        REPLACE
    }

    /**
     * The address can't be built from what is known.
     */
    public static class URLComposeException extends Exception {
        public URLComposeException(String message) {
            super(message);
        }
    }

    public static final String CONID_PLACEHOLDER = "{conid}";

    public final WebDrivenHost m_host;
    public WebAppParams m_initData;
    /**
     * The address last composed, null before.
     */
    public volatile String m_url;
    public volatile boolean m_active;
    public final RestWebAppSsoParamsMgr.ISsoParametersListener m_ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
        @Override
        public void onSsoParams(RestWebAppSsoParamsMgr.ParamsHolder params) {
            if (m_active) {
                onSsoParamsReady(params, true);
            }
        }

        @Override
        public void onSsoError(String error, ErrorCode errorCode) {
            if (m_active) {
                getLogger().error(".onSsoError " + errorCode + ": " + error);
                handleError(HttpURLConnection.HTTP_UNAUTHORIZED, error);
            }
        }
    };
    /**
     * Whether the next address is loaded even when the view shows it already.
     */
    public boolean m_reloadRequired;

    public RestWebAppUrlLogic(WebDrivenHost host) {
        this(null, host);
    }

    public RestWebAppUrlLogic(WebAppParams webAppParams, WebDrivenHost host) {
        m_host = host;
        m_initData = webAppParams;
    }

    /** Whether the page is a promotion (campaign) page. */
    public boolean isPromotionUrl() {
        return false;
    }

    public WebAppParams getWebAppParams() {
        return m_initData;
    }

    @Override
    public String getBaseUrl() {
        WebAppParams params = m_initData;
        return params != null ? params.getBaseUrl() : null;
    }

    /**
     * What the addresses of the web app's pages start with: its base address.
     */
    public String getUrlPrefix() {
        return StringUtils.notNull(getBaseUrl());
    }

    /**
     * Whether the address carries values that differ on every call; such a page is loaded afresh
     * each time.
     */
    public boolean hasUniqueUrlParams() {
        return hasCustomParams();
    }

    /** Whether the page appends parameters of its own to the address. */
    public boolean hasCustomParams() {
        return false;
    }

    public String getLogicName() {
        return getLogName();
    }

    /** The name this logic is logged under. */
    public String getLogName() {
        return getClass().getSimpleName();
    }

    /**
     * The address last composed.
     */
    public String getUrl() {
        return m_url;
    }

    /**
     * The address being loaded: the one last composed.
     */
    public String loadingUrl() {
        return m_url;
    }

    /**
     * The address as it may be written to the log; subclasses mask what must not be logged.
     */
    public String composeUrl(String loadingUrl) {
        return loadingUrl;
    }

    public void initialize() {
        registerStateListener();
    }

    public void start() {
        initialize();
        loadUrl();
    }

    public void release() {
        unregisterStateListener();
        RestWebAppSsoParamsMgr.removeListener(getSsoType(), m_ssoListener);
    }

    public void destroy() {
        release();
    }

    public void cleanup() {
        release();
    }

    /**
     * Drops the pending request: the SSO answer no longer reaches this logic.
     */
    public void cancel() {
        release();
    }

    /**
     * From here on SSO results reach this logic.
     */
    public void registerStateListener() {
        m_active = true;
    }

    public void unregisterStateListener() {
        m_active = false;
    }

    /**
     * Builds the address, once the SSO parameters are there when the page needs them.
     */
    public void loadUrl() {
        WebAppParams params = m_initData;
        if (params == null || StringUtils.isEmpty(params.getBaseUrl())) {
            getLogger().error(".loadUrl no address for " + getLogicName());
            handleError(HttpURLConnection.HTTP_NOT_FOUND, "No address for the web app");
            return;
        }
        if (requiresLogin() && !Control.getInstance().isConnected()) {
            getLogger().error(".loadUrl " + getLogicName() + " needs a logged-in session");
            handleError(HttpURLConnection.HTTP_UNAUTHORIZED, "Not logged in");
            return;
        }
        m_active = true;
        if (params.isSkipSsoAuthentication() || !isSsoRequired()) {
            // no SSO step: the URL logics still take a holder (the open lots one declares it non-null), with no values
            onSsoParamsReady(new RestWebAppSsoParamsMgr.ParamsHolder(null, null, null), false);
        } else {
            Activity activity = m_host.getActivity();
            RestWebAppSsoParamsMgr.requestParams(activity, getSsoType(), m_ssoListener);
        }
    }

    /**
     * Builds the address again and loads it even when it is shown already.
     */
    public void reload(boolean force) {
        if (!isReloadable()) {
            return;
        }
        m_reloadRequired = force;
        loadUrl();
    }

    /**
     * The SSO parameters were refused by the page: new ones are asked for and the page loads again.
     */
    public void reauthorize() {
        m_active = true;
        m_reloadRequired = true;
        RestWebAppSsoParamsMgr.reauthorize(m_host.getActivity(), getSsoType(), m_ssoListener, true);
    }

    public void onSsoParamsReady(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder, boolean ssoParamsObtained) {
        try {
            StringBuilder url = composeUrl(paramsHolder);
            m_url = url.toString();
            boolean reload = m_reloadRequired || hasUniqueUrlParams();
            m_reloadRequired = false;
            m_host.processCommand(createWebViewUrl(reload));
        } catch (URLComposeException e) {
            getLogger().error(".onSsoParamsReady can't compose the address: " + e.getMessage());
            handleError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
        }
    }

    public WebViewUrl createWebViewUrl(boolean reload) {
        return applyReloadFlag(reload);
    }

    /**
     * The address to load, to be loaded again when asked even if it is shown already.
     */
    public WebViewUrl applyReloadFlag(boolean needReload) {
        return new WebViewUrl(m_url, getBaseUrl()).setReloadRequired(needReload);
    }

    /**
     * Reports the error to the host on the UI thread.
     */
    public void handleError(int errorCode, String errorMsg) {
        BaseTwsPlatform.runOnUiThread(() -> m_host.onSsoRequestFailed(errorCode, errorMsg));
    }

    /**
     * Actions of the page that concern its address: "reload" loads it again, "reauthorize" gets
     * new SSO parameters first.
     *
     * @return true when the action was handled here
     */
    public boolean handleUrl(String relUrl, WebDrivenView view) {
        if ("reload".equals(relUrl)) {
            reload(true);
            return true;
        }
        if ("reauthorize".equals(relUrl)) {
            reauthorize();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // composing

    /**
     * The base address with the relative URL of the params.
     */
    public StringBuilder buildUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) {
        WebAppParams params = m_initData;
        StringBuilder url = new StringBuilder(StringUtils.notNull(params.getBaseUrl()));
        String relUrl = getUrlName(getAccount());
        if (StringUtils.isNotEmpty(relUrl)) {
            boolean slashEnd = url.length() > 0 && url.charAt(url.length() - 1) == '/';
            boolean slashStart = relUrl.startsWith("/");
            if (slashEnd && slashStart) {
                url.append(relUrl.substring(1));
            } else if (slashEnd || slashStart) {
                url.append(relUrl);
            } else {
                url.append('/').append(relUrl);
            }
        }
        return url;
    }

    /**
     * The address to load: buildUrl plus the query of the params and the common parameters.
     */
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        return composeURL(paramsHolder);
    }

    public StringBuilder composeURL(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        return composeUrlWithParams(paramsHolder);
    }

    public StringBuilder composeUrlWithParams(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        return appendUrlParams(paramsHolder);
    }

    public StringBuilder appendUrlParams(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        return appendParams(paramsHolder);
    }

    /**
     * The base address with the query of the params and the common parameters appended;
     * subclasses append their own parameters to it.
     */
    public StringBuilder appendParams(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        WebAppParams params = m_initData;
        if (params == null) {
            throw new URLComposeException("no web app params");
        }
        StringBuilder url = buildUrl(paramsHolder);

        Map query = params.getUriQuery();
        if (query != null && !ignoreUrlParams()) {
            UrlBuilder.appendParams(url, query);
        }
        UrlBuilder.appendRaw(url, params.getExtraParamsFormatted());
        String sectionTag = sectionTag();
        if (sectionTag != null) {
            UrlBuilder.appendParam(url, "tab", sectionTag);
        }
        // "module" and "layout" are parameter names chosen here for the two hooks below.
        String module = getModule();
        if (module != null) {
            UrlBuilder.appendParam(url, "module", module);
        }
        if (usesCompactLayout()) {
            UrlBuilder.appendParam(url, "layout", "compact");
        }

        Integer sourceId = getSourceId();
        if (sourceId == null && requiresConid()) {
            throw new URLComposeException("no contract id for " + getLogicName());
        }
        if (sourceId != null && supportsParams()) {
            if (getUrlParamInjectMethod() == UrlParamInjectMethod.REPLACE && UrlBuilder.containsParam(url, CONID_PLACEHOLDER)) {
                UrlBuilder.replaceParam(url, CONID_PLACEHOLDER, sourceId.toString());
            } else {
                UrlBuilder.appendParam(url, "conid", sourceId.toString());
            }
        }

        if (addAccountParam()) {
            Account account = getAccount();
            if (account == null && requiresAccount()) {
                throw new URLComposeException("no account for " + getLogicName());
            }
            if (account != null) {
                UrlBuilder.appendParam(url, "acctId", getAccountName(account));
                UrlBuilder.appendRaw(url, accountTypeParam(account));
            }
        }
        if (addLocaleParam()) {
            UrlBuilder.appendParam(url, "lang", getLanguageParam());
        }
        if (addThemeParam()) {
            Activity activity = m_host.getActivity();
            if (activity != null) {
                UrlBuilder.appendParam(url, "theme", usesDarkTheme() && ThemeUtils.isDarkTheme(activity) ? "dark" : "light");
            }
        }
        if (addTimeZoneParam()) {
            UrlBuilder.appendParam(url, getTimeZoneParamName(), getTimeZoneValue());
        }
        if (addDisplayModeParam()) {
            UrlBuilder.appendPrivacyMode(url);
        }
        if (addAppVersionParam()) {
            UrlBuilder.appendParam(url, "appVersion", ConfigHolder.instance().appVersion());
        }
        if (addPlatformParam()) {
            UrlBuilder.appendPlatform(url);
        }
        if (addFontScaleParam()) {
            Activity activity = m_host.getActivity();
            if (activity != null) {
                Configuration configuration = activity.getResources().getConfiguration();
                UrlBuilder.appendParam(url, "fontScale", Float.toString(configuration.fontScale));
            }
        }
        if (useWebAppToken() && paramsHolder != null && paramsHolder.isValid()) {
            UrlBuilder.appendParam(url, "userId", paramsHolder.getUserId());
        }
        return url;
    }

    /**
     * A parameter of the address: with REPLACE injection its placeholder takes the value when the
     * address holds it, as the conid does in appendParams; else name=value is appended.
     */
    public StringBuilder replaceParam(StringBuilder url, String name, String placeholder, String value) {
        if (getUrlParamInjectMethod() == UrlParamInjectMethod.REPLACE && UrlBuilder.containsParam(url, placeholder)) {
            return UrlBuilder.replaceParam(url, placeholder, value);
        }
        return UrlBuilder.appendParam(url, name, value);
    }

    /**
     * The contract of the page: the conid of the params.
     */
    public Integer getSourceId() {
        return getConidEx();
    }

    public Integer getConidEx() {
        return getContractIdParam();
    }

    public Integer getContractIdParam() {
        return getConId();
    }

    public Integer getConId() {
        return getContractId();
    }

    /** The page of the web app: the conid of the params. */
    public Integer getPageId() {
        WebAppParams params = m_initData;
        return params != null ? params.getConid() : null;
    }

    /**
     * The relative address of the page for the account: the one of the params.
     */
    public String getUrlName(Account account) {
        WebAppParams params = m_initData;
        return params != null ? params.getRelUrl() : null;
    }

    /** The screen the page is a section of ("tab" in the address); null for none. */
    /** The module of the web app that the page opens; null opens its default. */
    public String getModule() {
        return null;
    }

    /** Whether the page asks the web app for its compact layout. */
    public boolean usesCompactLayout() {
        return false;
    }

    public String sectionTag() {
        return getPrefix();
    }

    public String getPrefix() {
        return null;
    }

    /** Whether one page serves the screen whatever section asks for it. */
    public boolean isSingleton() {
        return false;
    }

    /** Whether the page is shown inside another screen rather than on its own. */
    public boolean isEmbedded() {
        return false;
    }

    /** Whether the page only tells that the contract is not supported. */
    public boolean isUnsupported() {
        return false;
    }

    /** Whether the query of the params is left off the address. */
    public boolean ignoreUrlParams() {
        return false;
    }

    /** Whether the page takes the contract as a parameter of its address. */
    public boolean supportsParams() {
        return true;
    }

    /**
     * The contract of the page: the conid of the params.
     */
    public Integer getContractId() {
        WebAppParams params = m_initData;
        return params != null ? params.getConid() : null;
    }

    public boolean requiresConid() {
        return false;
    }

    public UrlParamInjectMethod getUrlParamInjectMethod() {
        return urlParamInjectMethod();
    }

    public UrlParamInjectMethod urlParamInjectMethod() {
        return getInjectMethod();
    }

    public UrlParamInjectMethod getInjectMethod() {
        return getInjectMethod2();
    }

    public UrlParamInjectMethod getInjectMethod2() {
        return UrlParamInjectMethod.APPEND;
    }

    public boolean isReplace() {
        return getUrlParamInjectMethod() == UrlParamInjectMethod.REPLACE;
    }

    /**
     * The account the page shows: the selected one.
     */
    public Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    /**
     * The value of the account parameter. The web apps override it under one of the names of this
     * chain (each default calls the next).
     */
    public String getAccountName(Account account) {
        return accountIdParam(account);
    }

    public String accountIdParam(Account account) {
        return getAccountParamFrom(account);
    }

    public String getAccountParamFrom(Account account) {
        return getSectionParam(account);
    }

    public String getSectionParam(Account account) {
        return account.getAccountId();
    }

    /**
     * Further account parameters, already formatted for the address; none by default. The web
     * apps override it under one of the names of this chain.
     */
    public String accountTypeParam(Account account) {
        return getAccountParamTo(account);
    }

    public String getAccountParamTo(Account account) {
        return getFeatureParam(account);
    }

    public String getFeatureParam(Account account) {
        return buildAccountUrl(account);
    }

    /** The part of the address that names the account; none by default. */
    public String buildAccountUrl(Account account) {
        return buildSsoUrl(account);
    }

    public String buildSsoUrl(Account account) {
        return "";
    }

    public boolean requiresAccount() {
        return requiresAccountSelection();
    }

    /** The page can't be shown without an account. */
    public boolean requiresAccountSelection() {
        return false;
    }

    /**
     * The language of the page: the app's ISO language.
     */
    public String getLanguageParam() {
        return langStr();
    }

    public String langStr() {
        Pair languagePair = LanguageManager.getLanguagePair();
        return languagePair != null ? (String) languagePair.first : null;
    }

    public boolean isSsoRequired() {
        return usesSso();
    }

    /**
     * Whether the page signs on with SSO parameters.
     */
    public boolean usesSso() {
        return useSso();
    }

    public boolean useSso() {
        return includeSsoParams();
    }

    public boolean includeSsoParams() {
        return true;
    }

    /**
     * Whether the page can only load while the user is logged in.
     */
    public boolean requiresLogin() {
        return isLoginRequired();
    }

    public boolean isLoginRequired() {
        return requiresConnection();
    }

    /** Whether the page needs the connection to the server to load. */
    public boolean requiresConnection() {
        return false;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        WebAppParams params = m_initData;
        RestWebAppSsoParamsMgr.SSOTypeForWebApps type = params != null ? params.getSsoType() : null;
        return type != null || !usesDefaultSso() ? type : RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    /** Whether a page whose params name no SSO type signs on with the default one. */
    public boolean usesDefaultSso() {
        return true;
    }

    /** Whether the page runs in its older form; pages that have one override this. */
    public boolean isLegacyMode() {
        return false;
    }

    /** Whether the page keeps no data on the device: by default what its params say. */
    public boolean isStorageDisabled() {
        WebAppParams params = m_initData;
        return params != null && !params.isStorageEnabled();
    }

    /**
     * Whether the SSO user id goes into the address as well.
     */
    public boolean useWebAppToken() {
        return false;
    }

    public boolean addAccountParam() {
        return appendsAccount();
    }

    public boolean appendsAccount() {
        return supportsAccountSwitch();
    }

    /** The page follows the selected account: its address names it. */
    public boolean supportsAccountSwitch() {
        return true;
    }

    public boolean addLocaleParam() {
        return true;
    }

    public boolean addThemeParam() {
        return true;
    }

    public boolean addTimeZoneParam() {
        return true;
    }

    /** The time zone the page shows its times in: the device's by default. */
    public String getTimeZoneValue() {
        return TimeZone.getDefault().getID();
    }

    public String getTimeZoneParamName() {
        return "tz";
    }

    public boolean addDisplayModeParam() {
        return true;
    }

    public boolean addAppVersionParam() {
        return true;
    }

    public boolean addPlatformParam() {
        return true;
    }

    public boolean addFontScaleParam() {
        return true;
    }

    /** Whether the page follows the app's dark theme; false keeps it light. */
    public boolean usesDarkTheme() {
        return true;
    }

    // Settings of the page that the web apps override where they differ.

    public boolean shouldPreload() {
        return true;
    }

    /** The index of the account the page opens with; null for the selected one. */
    public Integer getAccountIndex() {
        return null;
    }

    public boolean useRestApi() {
        return false;
    }

    public boolean showToolbarTitle() {
        return true;
    }

    public boolean cacheContent() {
        return isCacheable();
    }

    public boolean isCacheable() {
        return isCachingEnabled();
    }

    public boolean isCachingEnabled() {
        return isCacheAllowed();
    }

    public boolean isCacheAllowed() {
        return shouldUseCache();
    }

    public boolean shouldUseCache() {
        return false;
    }

    public boolean openInExternalBrowser() {
        return false;
    }

    public boolean supportsNativeHeader() {
        return isNativeHeaderEnabled();
    }

    public boolean isNativeHeaderEnabled() {
        return false;
    }

    /** Whether the page is the root of its navigation (back leaves the web app). */
    public boolean isRootNavigation() {
        return false;
    }

    public boolean isReloadable() {
        return isRefreshable();
    }

    public boolean allowBackNavigation() {
        return true;
    }

    public boolean isPollingEnabled() {
        return false;
    }

    public boolean isSessionRequired() {
        return isSsoRequired();
    }

    public boolean isSessionShared() {
        return isSessionRequired();
    }

    public boolean isSecureEnabled() {
        return true;
    }

    public boolean isSecureOnly() {
        return isSecureEnabled();
    }

    public boolean isRefreshEnabled() {
        return isRefreshable();
    }

    public boolean isRefreshable() {
        return true;
    }

    public boolean isRetryEnabled() {
        return isRetryAllowed();
    }

    public boolean isRetryAllowed() {
        return true;
    }

    public boolean isHeaderRequired() {
        return supportsNativeHeader();
    }

    public boolean isOfflineAllowed() {
        return !requiresConnection();
    }

    public boolean isWebViewReused() {
        return isPersistent();
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean isTitleVisible() {
        return showToolbarTitle();
    }

    public boolean isLogoutOnClose() {
        return false;
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    // The parts of a list page; all shown by default.

    public boolean showsHeader() {
        return true;
    }

    public boolean showsFooter() {
        return true;
    }

    public boolean allowsFilter() {
        return true;
    }

    public boolean allowsRefresh() {
        return isRefreshEnabled();
    }

    public boolean allowsSort() {
        return true;
    }

    public boolean allowsEdit() {
        return true;
    }

    public boolean allowsSelection() {
        return true;
    }

    public boolean allowsDrag() {
        return allowsEdit();
    }

    public boolean allowsPageSwitch() {
        return true;
    }

    /** Whether the page lists the tax lots of a position. */
    public boolean isLotsMode() {
        return false;
    }

    /** Whether the page only closes (lots of) a position. */
    public boolean isCloseOnly() {
        return false;
    }

    public boolean hasTaxOptimizer() {
        return false;
    }

    /** Whether the page navigates by the hash part of its address. */
    public boolean usesHashNavigation() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    /** Whether the page is opened on its own, outside the app's navigation. */
    public boolean isStandalone() {
        return false;
    }

    /** Whether the app's navigation is hidden while the page shows. */
    public boolean hideNavigation() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    /** Whether the page loads from its base address alone. */
    public boolean useBaseUrl() {
        return false;
    }

    /** The part of the address that names the account, after the base. */
    public String accountUrlSuffix(Account activeAccount) {
        return "";
    }

    /** The account parameters of the address. */
    public String accountUrlParams(Account activeAccount) {
        return "acctId=" + getAccountName(activeAccount);
    }

    /**
     * Whether the address may be loaded as composed.
     */
    public boolean isUrlEnabled() {
        return true;
    }

    // Parameters that only some web apps take; the common composing adds none of them.

    public boolean addAccountTypeParam() {
        return false;
    }

    public boolean addSessionParam() {
        return false;
    }

    public boolean addUserParam() {
        return false;
    }

    public boolean addDeviceParam() {
        return false;
    }

    public boolean addPaperTradingParam() {
        return false;
    }

    public boolean addBaseCurrencyParam() {
        return false;
    }

    public boolean addMarketDataParam() {
        return false;
    }

    public boolean addCapabilitiesParam() {
        return false;
    }

    public boolean addRegionParam() {
        return false;
    }

    public boolean addBuildParam() {
        return false;
    }

    public boolean addEntitlementsParam() {
        return false;
    }

    public boolean addFeaturesParam() {
        return false;
    }

    public boolean addBrandingParam() {
        return false;
    }

    public boolean addOrientationParam() {
        return false;
    }

    public boolean addScreenSizeParam() {
        return false;
    }

    public boolean addTokenParam() {
        return false;
    }

    public boolean addClientIdParam() {
        return false;
    }

    public boolean addDebugParam() {
        return false;
    }

    public boolean addExperimentParam() {
        return false;
    }

    public boolean addNotificationParam() {
        return false;
    }

    public boolean addSourceParam() {
        return false;
    }

    public boolean addStartPageParam() {
        return false;
    }

    public boolean addReturnUrlParam() {
        return false;
    }
}
