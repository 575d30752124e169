package ssoserver;

import app.logging.Logger;
import app.logging.StringUtils;
import app.locale.LanguageManager;
import app.nav.AppFacade;
import app.resources.StringIds;
import app.strings.LocalizedStrings;

import resources.StringResources;

import android.net.Uri;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import links.LinkInfo;
import links.LinkType;
import links.LinksDescriptor;

import utils.ErrorLogger;
import utils.PrefixedLogger2;
import utils.SplitUtils;
import utils.UrlBuilder;
import utils.UrlSchemeChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import control.AllowedFeatures;

public class SsoAction implements Serializable {
    public static final Logger LOG = new PrefixedLogger2("SsoAction");

    // Registry of known actions, used for lookup and link updates
    public static final List<SsoAction> allActions = new ArrayList<>();

    /**
     * Has no service; isReadOnlyAllowed is true only for an action equal to this one by link key
     * and action.
     */
    public static SsoAction MOBILE_READONLY = new SsoAction("TA_MOBILE_READONLY", null);
    /**
     * defaultType and upgradeMarketDataTarget read this constant's link key and service.
     */
    public static SsoAction MARKET_DATA = new SsoAction("TA_MARKET_DATA", "AM.LOGIN");
    /**
     * isAuthRequired compares against this constant, and sameActionAs compares against its action,
     * which updateLinks may remap away from the link key.
     */
    public static SsoAction WEB_APP = new SsoAction("WEB_APP_ACTION", "AM.LOGIN");
    public static SsoAction CQE_LOGIN = new SsoAction("CQE.LOGIN", "AM.LOGIN");
    // Pending accounts
    public static SsoAction PEND_ACC_COMPLETE = new SsoAction("PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", null, true, null, false);
    /**
     * These use the six-argument constructor, which does not register them, so the static block
     * adds them to allActions and gives them the upload-scanner params; isPendingComplete matches
     * the two pending ones by identity.
     */
    public static SsoAction OPEN_PLUS_PEND_COMPLETE = new SsoAction("OPEN_PLUS_PEND_COMPLETE_IB_APP", "OPEN_PLUS_PEND_COMPLETE_IB_APP", null, true, null, false);
    public static SsoAction APP_COMPLETE = new SsoAction("APP_COMPLETE", null, null, true, null, false);

    /**
     * The text becomes extra, used as a title; isAuthRequired is always true for an action equal
     * to this one.
     */
    public static SsoAction LORVAVIA_HELP = new SsoAction("LORVAVIA_HELP_TOOL", "LORVAVIA.UTL", StringResources.getString(StringIds.lorvaviaHelpTitle));

    /**
     * The four-argument constructor sets needsLogin to false and skips registration, so
     * updateLinks never rewrites this action.
     */
    public static SsoAction QR_CODE_ACTIVATE = new SsoAction("QR_CODE_ACTIVATE", null, false, null).setStandalone(false);
    /**
     * isVisible is false for it because standalone is off, and it asks to open in a web view.
     */
    public static SsoAction FEEDBACK = new SsoAction("FEEDBACK", null).setStandalone(false).setUseWebView(true);
    public static SsoAction ACCOUNT_SETTINGS = new SsoAction("ACCOUNT_SETTINGS", "AM.LOGIN", StringResources.getString(StringIds.accountSettingsTitle));
    public static final SsoAction USER_SETTINGS = new SsoAction("USER_SETTINGS", "AM.LOGIN");
    /**
     * Not in allActions; the static block gives it the config=VirtualFxPortfolioTracking param.
     */
    public static SsoAction ACCOUNT_SETTINGS_LEGACY = new SsoAction("AccountSettings", "AM.LOGIN", true, null);
    public static SsoAction EMAIL_VERIFICATION = new SsoAction("EMAIL_VERIFICATION", "AM.LOGIN");
    /**
     * The builder calls run on the instance the constructor already registered, so the registered
     * entry carries these flags.
     */
    public static SsoAction IMPACT_IB_TO_IA = new SsoAction("IMPACT_IB_TO_IA", "AM.LOGIN").setStandalone(false).setShowInMenu(false);
    /**
     * The empty map adds no params; the five-argument constructor leaves this out of allActions.
     */
    public static SsoAction IMPACT_INVEST = new SsoAction("IMPACT_INVEST", "AM.LOGIN", true, new HashMap<String, String>(), StringResources.getString(StringIds.impactInvestTitle)).setStandalone(false);
    public static SsoAction IA_INVEST = new SsoAction("IA_INVEST", "AM.LOGIN", true, new HashMap<String, String>(), StringResources.getString(StringIds.impactInvestTitle)).setStandalone(false).setCloseOnDone(false).setShowInMenu(false);

    public static final SsoAction SETTINGS = new SsoAction("Settings", "AM.LOGIN");
    public static final SsoAction TA_TRADE_PERM = new SsoAction("TA_TRADE_PERM", "AM.LOGIN");
    public static final SsoAction TA_FUND_ACCOUNT = new SsoAction("TA_FUND_ACCOUNT", "AM.LOGIN");
    public static final SsoAction CS_WEB_TICKET = new SsoAction("CS_WEB_TICKET", "AM.LOGIN", true, null, StringResources.getString(StringIds.lorvaviaHelpTitle));
    public static final SsoAction VIEW_TRANS_HISTORY = new SsoAction("VIEW_TRANS_HISTORY", "AM.LOGIN");
    public static final SsoAction RP_TRANSACTION_HISTORY = new SsoAction("RpTransactionHistory", "AM.LOGIN", true, null);
    public static final SsoAction TA_TRADE_PERM_BETA = new SsoAction("TA_TRADE_PERM_BETA", "AM.LOGIN");
    /** The trading permission page for a contract whose trading was denied. */
    public static final SsoAction TA_TRADE_PERM_DENIED = new SsoAction("TA_TRADE_PERM_DENIED", "AM.LOGIN");
    public static final SsoAction CLOSE_ACCOUNT = new SsoAction("CLOSE_ACCOUNT", "AM.LOGIN");
    public static final SsoAction EVENT_TRADER = new SsoAction("EVENT_TRADER", "AM.LOGIN").setChannel(LinkType.EVENT_TRADER);
    public static final SsoAction CRYPTO = new SsoAction("CRYPTO", "AM.LOGIN", StringResources.getString(StringIds.cryptoTitle));
    public static final SsoAction IPO_SUBSCRIPTION = new SsoAction("IpoSubscription", "AM.LOGIN", StringResources.getString(StringIds.ipoSubscriptionTitle));
    public static final SsoAction RECURR_INV = new SsoAction("RECURR_INV", "AM.LOGIN", LocalizedStrings.getString(LocalizedStrings.recurringInvestments));

    public static final SsoAction PORTFOLIO_ANALYST_PDF = new SsoAction("RM_PORTFOLIO_ANALYST_PDF_REPORTS", "AM.LOGIN", StringResources.getString(StringIds.pdfReportsTitle));

    /**
     * The four-argument constructor skips registration, so the static block adds it; opens in the
     * external browser.
     */
    public static final SsoAction SUPPORT = new SsoAction("Support", "AM.LOGIN", true, null).setBrowserType(BrowserType.EXTERNAL);

    public static final SsoAction TRANSFER_FUNDS = new SsoAction("TransferFunds", "AM.LOGIN", true, null);

    /**
     * Works on a copy so the shared EVENT_TRADER keeps its internal browser type; the copy is not
     * in allActions.
     */
    public static SsoAction createEventTrader() {
        return EVENT_TRADER.copy().setBrowserType(BrowserType.EXTERNAL);
    }

    static {
        // Registers actions built with constructors that do not add themselves, so updateLinks can
        // rewrite them too.
        allActions.add(PEND_ACC_COMPLETE);
        allActions.add(OPEN_PLUS_PEND_COMPLETE);
        allActions.add(APP_COMPLETE);
        allActions.add(SUPPORT);
        allActions.add(TRANSFER_FUNDS);

        // Copied into one fresh map; each addParams copies the entries into that action's own map,
        // so the four actions do not share storage.
        final Map<String, String> uploadScanner = new HashMap<>(UrlBuilder.getUploadScannerParams());
        EMAIL_VERIFICATION.addParams(uploadScanner);
        PEND_ACC_COMPLETE.addParams(uploadScanner);
        OPEN_PLUS_PEND_COMPLETE.addParams(uploadScanner);
        APP_COMPLETE.addParams(uploadScanner);

        final Map<String, String> tmp = new HashMap<>();
        tmp.put("config", "VirtualFxPortfolioTracking");
        ACCOUNT_SETTINGS_LEGACY.addParams(tmp);
    } // static

    /**
     * Starts null; updateLink sets it from a matching link, and hasTarget and toString read it.
     */
    public String url;

    /**
     * Matched against LinkInfo keys in updateLink and against the action name in fromUrl; unlike
     * action it never changes.
     */
    public final String linkKey;
    public final String service;
    /**
     * Inline actions take any URL from updateLink; others take only http or https URLs.
     */
    public final boolean inline;
    public final boolean needsLogin;
    /**
     * Most constructors set it to the link key; an action param in a matching link replaces it.
     */
    public String action;

    public boolean standalone = true;

    public boolean refreshable = true;
    public boolean closeOnDone = true;

    public BrowserType browserType = BrowserType.INTERNAL;

    public LinkType channel;
    public String sourceId;
    public boolean showInMenu = true;

    /**
     * Accumulates through addParams, updateLink and the account-id helpers; only initParams clears
     * it.
     */
    public final Map<String, String> params = new HashMap<>();

    public boolean isInline() {
        return inline;
    }

    public SsoAction setUseWebView(final boolean useWebView) {
        this.useWebView = useWebView;
        return this;
    }

    public boolean getUseWebView() {
        return useWebView;
    }

    public boolean useWebView = false;

    public LinkType getChannel() {
        return channel;
    }

    public SsoAction setChannel(final LinkType channel) {
        this.channel = channel;
        return this;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SsoAction setSourceId(final String sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getService() {
        return service;
    }

    public SsoAction setRefreshable(final boolean refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public SsoAction setStandalone(final boolean standalone) {
        this.standalone = standalone;
        return this;
    }

    public boolean isStandalone() {
        return standalone;
    }

    /**
     * Scans links for the first one with this action's key and merges its params, action override
     * and, depending on inline and scheme, its URL into this instance.
     */
    public final void updateLink(List<LinkInfo> links) {
        for (LinkInfo link : links) {
            final String linkKey = link.getLinkKey();

            if (!this.linkKey.equals(linkKey)) {
                continue;
            }

            // Extract URL and its scheme
            final String url = link.getUrl();
            final String scheme = Uri.parse(url).getScheme();
            Map<String, String> otherParams = new HashMap<>();

            // sso:// links are parsed after the scheme, anything else is parsed as a raw parameter list
            if (UrlSchemeChecks.isSsoUrl(scheme)) {
                otherParams = parseUrl(url);
            } else {
                parseParams(url, otherParams, url);
            }
            String extraAction = otherParams.get("action");
            // Extract the action if present
            if (extraAction != null) {
                action = extraAction;
                // Removed so the action name is not also sent as a param.
                otherParams.remove("action");

                LOG.log(BaseUIUtil.buildExchangeTags(".updateLink SSO link '" + linkKey + "' action remapped to '" + extraAction + "'"));
            }

            // Add any extra parameters that exist in the link
            if (!otherParams.isEmpty()) {
                // Earlier params are kept and same-named keys are overwritten, so repeated calls
                // accumulate.
                params.putAll(otherParams);

                LOG.log(BaseUIUtil.buildExchangeTags(".updateLink SSO link '" + linkKey + "' extraParams added: '" + otherParams + "'"));
            }

            if (isInline()) {
                this.url = url;

                if (LOG.isExtLogEnabled()) {
                    LOG.log(BaseUIUtil.buildExchangeTags(".updateLink SSO link: action '" + this.linkKey + "' was updated to use url=" + this.url + "."));
                }
            } else {
                if (UrlSchemeChecks.isHttpsUrl(scheme) || UrlSchemeChecks.isHttpUrl(scheme)) {
                    this.url = url;

                    if (LOG.isExtLogEnabled()) {
                        LOG.log(BaseUIUtil.buildExchangeTags(".updateLink SSO link: action '" + this.linkKey + "' was updated to use (http|https) url=" + this.url + "."));
                    }
                }
            }

            // Stops at the first link with this key; later links with the same key are ignored.
            break;
        }
    }

    public String getUrl() {
        return url;
    }

    public SsoAction setShowInMenu(boolean showInMenu) {
        this.showInMenu = showInMenu;
        return this;
    }

    public boolean isShowInMenu() {
        return showInMenu;
    }

    public String getAction() {
        return action;
    }

    public SsoAction(String linkKey, String service) {
        this(linkKey, service, null);
    }

    public SsoAction(final String linkKey, final String service, final String text) {
        this(linkKey, service, false);
        this.extra = text;
    }

    /**
     * The only constructor that adds itself to allActions; action defaults to the link key and
     * needsLogin to true.
     */
    public SsoAction(String linkKey, String service, boolean inline) {
        this(linkKey, linkKey, service, true, null, inline);

        allActions.add(this);
    }

    /**
     * Not registered; the title goes to extra and inline is false.
     */
    public SsoAction(final String linkKey, final String service, final boolean needsLogin,
            final Map<String, String> params, final String title) {
        this(linkKey, linkKey, service, needsLogin, params, false);

        this.extra = title;
    }

    public SsoAction(final String linkKey, final String service, final boolean needsLogin,
            final Map<String, String> params) {
        this(linkKey, linkKey, service, needsLogin, params, false);
    }

    /**
     * Copies the given params into this action's own map, and a null map leaves it empty; does not
     * register in allActions.
     */
    public SsoAction(final String linkKey, final String action, final String service, final boolean needsLogin,
            final Map<String, String> params, final boolean inline) {
        this.linkKey = linkKey;
        this.action = action;
        this.service = service;
        this.needsLogin = needsLogin;

        if (params != null) {
            this.params.putAll(params);
        }

        this.inline = inline;
    }

    public String getLinkKey() {
        return linkKey;
    }

    /**
     * Compares link key and action only; URL, service, params and flags are ignored. Because
     * updateLink can change action, whether an action equals a constant can change after
     * updateLinks.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj != null
                && getClass() == obj.getClass()) {
            final SsoAction other = (SsoAction) obj;
            result = StringUtils.equals(linkKey, other.linkKey)
                    && StringUtils.equals(action, other.action);
        }
        return result;
    }

    public SsoAction setCloseOnDone(final boolean closeOnDone) {
        this.closeOnDone = closeOnDone;
        return this;
    }

    public boolean isCloseOnDone() {
        return closeOnDone;
    }

    /**
     * Shown when the key has no descriptor, is a nav link or is the trade-reports key, and is not
     * hidden by the deposit-crypto, tax-forms or TRANSFER_FUNDS checks.
     */
    public boolean isShownInApp() {
        final LinksDescriptor ld = LinksDescriptor.getByLinkKey(getLinkKey());
        boolean navLink = ld != null && ld.linkType().isNavLink();

        final boolean taxLink = getLinkKey().equals(LinksDescriptor.TRADE_REPORTS.linkId());
        // Uses startsWith, so any key that is a prefix of the deposit-crypto id, not only an equal
        // one, hides the action.
        final boolean depositCryptoLink = LinksDescriptor.DEPOSIT_CRYPTO.linkId().startsWith(getLinkKey());
        final boolean taxForms = getLinkKey().equals(LinksDescriptor.TAX_FORMS.linkId());
        final boolean transferFunds = TRANSFER_FUNDS.equals(this);

        return (ld == null || navLink || taxLink) && !depositCryptoLink &&
                !taxForms && !transferFunds;
    }

    public boolean isAuthRequired() {
        // True when a source id is set, or for actions equal to LORVAVIA_HELP or WEB_APP.
        return !StringUtils.isEmpty(sourceId) || LORVAVIA_HELP.equals(this) || WEB_APP.equals(this);
    }

    /** The link key of an action that upgrades the market data subscriptions (as MARKET_DATA). */
    public static String defaultType() {
        return MARKET_DATA.getLinkKey();
    }

    /** The service of the market data upgrade (as MARKET_DATA). */
    public static String upgradeMarketDataTarget() {
        return MARKET_DATA.getService();
    }

    /** Only the read-only action runs on a read-only (permanent token) session. */
    public boolean isReadOnlyAllowed() {
        return MOBILE_READONLY.equals(this);
    }

    public BrowserType getBrowserType() {
        return browserType;
    }

    public SsoAction setBrowserType(BrowserType browserType) {
        this.browserType = browserType;
        return this;
    }

    /**
     * The six-argument constructor keeps the copy out of allActions; its params map is new but
     * holds the same entries. isPendingComplete compares by identity, so it is false for a copy.
     */
    public SsoAction copy() {
        final SsoAction copy = new SsoAction(linkKey, action, service, needsLogin, params, inline);
        copy.url = this.url;
        copy.extra = this.extra;
        copy.standalone = this.standalone;
        copy.refreshable = this.refreshable;
        copy.browserType = this.browserType;
        copy.params.putAll(this.params);
        copy.closeOnDone = this.closeOnDone;
        copy.showInMenu = this.showInMenu;
        copy.channel = this.channel;
        copy.sourceId = this.sourceId;
        copy.useWebView = this.useWebView;

        return copy;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Overwrites keys already present; a null map makes HashMap.putAll throw.
     */
    public SsoAction addParams(Map<String, String> params) {
        this.params.putAll(params);

        return this;
    }

    public String getExtra() {
        return extra;
    }

    public SsoAction setExtra(final String extra) {
        this.extra = extra;
        return this;
    }

    public static boolean sameActionAs(final SsoAction sso) {
        // Compares only the action name with WEB_APP's current action; null gives false.
        return sso != null && StringUtils.equals(WEB_APP.getAction(), sso.getAction());
    }

    public static boolean matchesAction(final String action, final SsoAction sso) {
        // sso must be non-null; the given name is compared with the link key, not the action
        // field.
        return sso.getLinkKey().equals(action);
    }

    public static List<String> splitParam(String param) {
        return SplitUtils.split(param, "=");
    }

    // Add key-value parameters to map
    public static void putParam(Map<String, String> params, String urlStr, final String paramsStr, List<String> keyValue) {
        if (keyValue.size() == 2) {
            params.put(keyValue.get(0), keyValue.get(1));
        } else {
            LOG.warning("." + "parseSsoParams" + " Encountered problem parsing SSO params: " +
                    BaseUIUtil.buildExchangeTags(StringUtils.isNotEmpty(urlStr) ? urlStr : paramsStr));
        }
    }

    public static void parseParams(String url, Map<String, String> params, final String paramsStr) {
        // Example: action=X?foo=1&bar=2 becomes action=X&foo=1&bar=2 and stores three pairs; a
        // repeated key keeps its last value.
        SplitUtils.split(paramsStr.replace('?', "&".charAt(0)), "&")
                .stream()
                .map(SsoAction::splitParam)
                .forEach(keyValue -> putParam(params, url, paramsStr, keyValue));
    }

    public static void parseQuery(Map<String, String> params, final String query) {
        // With no URL, warnings show the query itself.
        parseParams(null, params, query);
    }

    public static boolean isVisible(SsoAction ssoAction) {
        return ssoAction != null && ssoAction.isStandalone();
    }

    public static String resolveUrl(SsoAction action) {
        // Only an action matching CRYPTO gets the fixed portal URL; others use the client's SSO
        // server URL.
        return StringUtils.objectsEqual(CRYPTO, action)
                ? "https://www.sso-portal.example/sso/AuthenticateTWS"
                : BaseClient.getInstance().getSsoServerUrl();
    }

    public static void updateLinks(List<LinkInfo> links) {
        // A null list is ignored; each registered action scans the list for its own key, so
        // unregistered actions and copies are never rewritten.
        if (links == null) {
            return;
        }

        for (SsoAction action : allActions) {
            action.updateLink(links);
        }
    }

    public static boolean isCloseAccount(String action) {
        if (!AllowedFeatures.isCnBuild()) {
            return true;
        }

        final SsoAction ssoAction = fromUrl(action, null);
        return SsoAction.CLOSE_ACCOUNT.equals(ssoAction);
    }

    /**
     * Returns null when the URL has no action param, a copy of the registered action whose link
     * key equals it, or a new unregistered action built from the params.
     */
    public static SsoAction fromUrl(final String url, final String extra) {
        final Map<String, String> params = parseUrl(url);

        String action = params.get("action");

        // Default to the login service
        String service = params.get("service");
        if (service == null) {
            service = "AM.LOGIN";
        }

        SsoAction ssoAction = null;
        if (action != null) {
            final String webaccess = params.get("webaccess");
            // Removed so these control keys are not forwarded as params of the result.
            params.remove("action");
            params.remove("service");
            params.remove("webaccess");

            final SsoAction existing = SsoAction.allActions.stream()
                    .filter(a -> matchesAction(action, a))
                    .findAny().orElse(null);
            if (existing == null) {
                // needsLogin is true when webaccess is absent, empty or "true"; for example,
                // webaccess=false gives false.
                final boolean needsLogin = !StringUtils.isNotEmpty(webaccess) || Boolean.TRUE.toString().equals(webaccess);

                ssoAction = new SsoAction(action, service, needsLogin, params, extra);
            } else {
                // The copy keeps the registered action's service, so a service param is ignored
                // here; extra replaces the title only when non-empty.
                ssoAction = existing.copy().addParams(params);
                if (StringUtils.isNotEmpty(extra)) {
                    ssoAction.setExtra(extra);
                }
            }
        } else {
            ErrorLogger.logError("SSO parameter 'action' is missing in '" + url + "'");
        }

        return ssoAction;
    }

    public static Map<String, String> parseUrl(String url) {
        final Map<String, String> params = new HashMap<>();
        if (url != null && UrlSchemeChecks.hasSsoScheme(url)) {
            parseParams(url, params, url.substring("sso://".length()));
        }
        return params;
    }

    public static boolean isLoginService(String service) {
        return "AM.LOGIN".equals(service);
    }

    public static boolean isPendingComplete(final SsoAction action) {
        // Compares identity, so copies and fromUrl results never match.
        return action == PEND_ACC_COMPLETE || action == OPEN_PLUS_PEND_COMPLETE;
    }

    @Override
    public String toString() {
        return "SsoAction:" + linkKey + ":" +
                (StringUtils.isNotEmpty(action) ? action + ";" : "NO action;") +
                (StringUtils.isNotEmpty(service) ? service + ";" : "") +
                (StringUtils.isNotEmpty(url) ? "URL=" + url + ";" : "");
    }

    public void initParams(String query) {
        params.clear();

        final String ibTheme = ThemeUtils.getThemeType(AppFacade.getPlatformAccess().getTheme())
                .getIdForWebApp();
        params.put("lang", LanguageManager.getCurrentLanguageCode());
        params.put("IB_THEME", ibTheme);
        params.put("IB_PLATFORM", "android");
        params.put("referrer", "tws-android");

        if (query != null) {
            parseParams("sso://" + query, params, query);
        }
    }

    /**
     * Changes this instance's params, so on a shared constant the id stays for later users; null
     * or empty ids are ignored.
     */
    public SsoAction withAccountId(final String accountId) {
        if (StringUtils.isNotEmpty(accountId)) {
            getParams().put("accountId", accountId);
        }
        return this;
    }

    /**
     * Same as withAccountId but uses the lower-case key accountid.
     */
    public SsoAction withAccountIdAlt(final String accountId) {
        if (StringUtils.isNotEmpty(accountId)) {
            getParams().put("accountid", accountId);
        }
        return this;
    }

    public boolean hasTarget() {
        // True when there is a non-empty action name or URL to open.
        return StringUtils.isNotEmpty(action) || StringUtils.isNotEmpty(url);
    }

    /**
     * Title or other text set by the constructors, fromUrl or setExtra, and carried over by copy.
     */
    public String extra;
}
