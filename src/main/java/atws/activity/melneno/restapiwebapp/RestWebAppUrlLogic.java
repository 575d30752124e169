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
        return false;
    }

    public String getLogicName() {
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
            onSsoParamsReady(null, false);
        } else {
            Activity activity = m_host.getActivity();
            RestWebAppSsoParamsMgr.requestParams(activity, getSsoType(), m_ssoListener);
        }
    }

    /**
     * Builds the address again and loads it even when it is shown already.
     */
    public void reload(boolean force) {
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
        String relUrl = params.getRelUrl();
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
        if (query != null) {
            UrlBuilder.appendParams(url, query);
        }
        UrlBuilder.appendRaw(url, params.getExtraParamsFormatted());

        Integer sourceId = getSourceId();
        if (sourceId == null && requiresConid()) {
            throw new URLComposeException("no contract id for " + getLogicName());
        }
        if (sourceId != null) {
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
            }
        }
        if (addLocaleParam()) {
            UrlBuilder.appendParam(url, "lang", getLanguageParam());
        }
        if (addThemeParam()) {
            Activity activity = m_host.getActivity();
            if (activity != null) {
                UrlBuilder.appendParam(url, "theme", ThemeUtils.isDarkTheme(activity) ? "dark" : "light");
            }
        }
        if (addTimeZoneParam()) {
            UrlBuilder.appendParam(url, "tz", TimeZone.getDefault().getID());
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
     * The contract of the page: the conid of the params.
     */
    public Integer getSourceId() {
        return getContractId();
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
        return UrlParamInjectMethod.APPEND;
    }

    /**
     * The account the page shows: the selected one.
     */
    public Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    /**
     * The account value of the address: the account id.
     */
    public String getAccountName(Account account) {
        return account.getAccountId();
    }

    public boolean requiresAccount() {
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
        return true;
    }

    /**
     * Whether the page can only load while the user is logged in.
     */
    public boolean requiresLogin() {
        return false;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        WebAppParams params = m_initData;
        RestWebAppSsoParamsMgr.SSOTypeForWebApps type = params != null ? params.getSsoType() : null;
        return type != null ? type : RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    /**
     * Whether the SSO user id goes into the address as well.
     */
    public boolean useWebAppToken() {
        return false;
    }

    public boolean addAccountParam() {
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
}
