/*
 * Holds the settings for opening a web page inside the app as public fields, with chained setters
 * that return the same instance. The object can travel between Android components as a Parcelable:
 * writeToParcel emits the fields in a fixed sequence, the Parcel constructor reads them back in
 * that same sequence, and CREATOR links the two. mergeFrom overlays another instance's values onto
 * this one. clone makes a copy with fresh list and map containers, and fromWebAppConfig builds a
 * starting instance from link data.
 */
package atws.shared.web;

import app.logging.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import links.LinkInfo;

import ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps;
import ssoserver.SsoAction;

/**
 * Parameters of a WebApp, parcelable so they can be passed between components.
 */
public class WebAppParams implements Parcelable {

    /**
     * Null or empty values are written to the parcel as an empty string, so a null base URL comes
     * back as "" after a parcel round trip; mergeFrom never changes this field.
     */
    public String baseUrl;
    public String relUrl;
    /**
     * Boxed so it can be null; writeValue and readValue carry the null through a parcel round
     * trip, and a non-forced merge ignores a null source value.
     */
    public Integer conid;
    public Integer conidExtra;
    public String title;
    public boolean skipSsoAuthentication;
    public String newsArticleId;
    /**
     * clone shares this same array instance with the copy rather than copying its elements.
     */
    public String[] tradingIneligibilityReasons;
    public String companyName;
    public String tradeExecId;
    public String accountAllocationId;
    public String conidExStr;
    public SsoAction ssoAction;
    public boolean allowNavigateInExtBrowser;
    public String context;
    public String from;
    /**
     * displayRules, hints and uriQuery get new containers in clone, but their elements are shared
     * with the source.
     */
    public List displayRules;
    public String widgetsList;
    public Map hints;
    public String lensCodeName;
    public Map uriQuery;
    public String extraParamsFormatted;
    public String valueForAllAccounts;

    /**
     * mergeFrom copies this flag from the source in both modes, as it does skipSsoAuthentication.
     */
    public boolean simplifiedMode;

    public SSOTypeForWebApps ssoType;

    public String srcProcess;

    /**
     * Like navigationHint, allowNavigateInExtBrowser and storageEnabled, this field is parceled
     * and cloned, but mergeFrom leaves it unchanged even when useParamInAnyCase is true.
     */
    public String launchSource;

    public String navigationHint;

    public String side;

    /** Whether the page may keep data in the web view's DOM storage. */
    public boolean storageEnabled = true;

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write sequence here must match the read sequence in the Parcel constructor exactly,
        // value for value; inserting, removing or reordering one entry shifts every later read
        // onto the wrong data. A new field belongs at the same position in both methods.
        out.writeString(StringUtils.isNotEmpty(baseUrl) ? baseUrl : "");
        out.writeString(StringUtils.isNotEmpty(relUrl) ? relUrl : "");
        out.writeValue(conid);
        out.writeValue(conidExtra);
        out.writeString(StringUtils.isNotEmpty(title) ? title : "");
        // Booleans go through writeFlag as an int, 1 for true and 0 for false, and readFlag
        // reverses it.
        writeFlag(out, skipSsoAuthentication);
        out.writeString(StringUtils.isNotEmpty(newsArticleId) ? newsArticleId : "");
        // Null is written for both null and empty arrays, and createStringArray on the reading
        // side turns that back into null, so an empty array becomes null.
        out.writeStringArray(!StringUtils.isEmptyArray(tradingIneligibilityReasons) ? tradingIneligibilityReasons : null);
        out.writeString(StringUtils.isNotEmpty(companyName) ? companyName : "");
        out.writeString(StringUtils.isNotEmpty(tradeExecId) ? tradeExecId : "");
        out.writeString(StringUtils.isNotEmpty(accountAllocationId) ? accountAllocationId : "");
        out.writeString(StringUtils.isNotEmpty(conidExStr) ? conidExStr : "");
        // ssoAction and ssoType are written as Serializable objects, so their types must stay
        // serializable for parceling to work.
        out.writeSerializable(ssoAction);
        writeFlag(out, allowNavigateInExtBrowser);
        // From here on strings are written as they are, so null survives the round trip, unlike
        // the earlier fields that are replaced by an empty string.
        out.writeString(context);
        out.writeString(from);
        // writeList and writeMap can write only element types the Parcel supports; readArrayList
        // and readHashMap reconstruct them on the other side.
        out.writeList(displayRules);
        out.writeString(widgetsList);
        out.writeMap(hints);
        out.writeString(lensCodeName);
        out.writeMap(uriQuery);
        out.writeString(extraParamsFormatted);
        out.writeString(valueForAllAccounts);
        writeFlag(out, simplifiedMode);
        out.writeSerializable(ssoType);
        out.writeString(srcProcess);
        out.writeString(launchSource);
        out.writeString(navigationHint);
        out.writeString(side);
        writeFlag(out, storageEnabled);
    }

    /**
     * Encodes a boolean as an int; pairs with readFlag.
     */
    public static void writeFlag(Parcel out, boolean flag) {
        out.writeInt(flag ? 1 : 0);
    }

    public static boolean readFlag(Parcel in) {
        // Any nonzero int reads as true, so only 0 yields false.
        return in.readInt() != 0;
    }

    /**
     * Android looks up this static field to rebuild instances from a parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<WebAppParams> CREATOR = new Creator() {
        public WebAppParams createFromParcel(Parcel in) {
            return new WebAppParams(in);
        }

        public WebAppParams[] newArray(int size) {
            return new WebAppParams[size];
        }
    };

    /**
     * Leaves storageEnabled at its default true and every other field at its Java default.
     */
    public WebAppParams() {
    }

    /**
     * Must read values in exactly the order writeToParcel writes them. Because empty strings were
     * written for several nullable fields, those fields come back as "" rather than null.
     */
    public WebAppParams(Parcel in) {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        baseUrl = in.readString();
        relUrl = in.readString();
        // readValue with a null loader suffices for Integer and returns null when null was
        // written.
        conid = (Integer) in.readValue(null);
        conidExtra = (Integer) in.readValue(null);
        title = in.readString();
        skipSsoAuthentication = readFlag(in);
        newsArticleId = in.readString();
        tradingIneligibilityReasons = in.createStringArray();
        companyName = in.readString();
        tradeExecId = in.readString();
        accountAllocationId = in.readString();
        conidExStr = in.readString();
        ssoAction = (SsoAction) in.readSerializable();
        allowNavigateInExtBrowser = readFlag(in);
        context = in.readString();
        from = in.readString();
        // The class loader obtained above resolves element classes for this list and the maps read
        // below.
        displayRules = in.readArrayList(classLoader);
        widgetsList = in.readString();
        hints = in.readHashMap(classLoader);
        lensCodeName = in.readString();
        uriQuery = in.readHashMap(classLoader);
        extraParamsFormatted = in.readString();
        valueForAllAccounts = in.readString();
        simplifiedMode = readFlag(in);
        ssoType = (SSOTypeForWebApps) in.readSerializable();
        srcProcess = in.readString();
        launchSource = in.readString();
        navigationHint = in.readString();
        side = in.readString();
        storageEnabled = readFlag(in);
    }

    public String getLensCodeName() {
        return lensCodeName;
    }

    /**
     * Overlays only the source's present values: a null or empty string, a null object or a null
     * container in params keeps this object's value. For example, params.title "" keeps the
     * current title, while "Quotes" replaces it.
     */
    public void mergeFromNonEmpty(WebAppParams params) {
        mergeFrom(params, false);
    }

    /**
     * With useParamInAnyCase true, every merged field is copied even when null or empty, so the
     * source overwrites all of them; with false, only present values are taken. Containers and the
     * array are assigned by reference, so later changes to them show up in both objects.
     */
    public void mergeFrom(WebAppParams params, boolean useParamInAnyCase) {
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.relUrl)) {
            relUrl = params.relUrl;
        }
        if (useParamInAnyCase || params.conid != null) {
            conid = params.conid;
        }
        if (useParamInAnyCase || params.conidExtra != null) {
            conidExtra = params.conidExtra;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.conidExStr)) {
            conidExStr = params.conidExStr;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.title)) {
            title = params.title;
        }
        // Copied in both modes, so a source holding the default false turns off
        // skipSsoAuthentication here even when merging non-empty values only.
        skipSsoAuthentication = params.skipSsoAuthentication;
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.newsArticleId)) {
            newsArticleId = params.newsArticleId;
        }
        if (useParamInAnyCase || params.tradingIneligibilityReasons != null) {
            tradingIneligibilityReasons = params.tradingIneligibilityReasons;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.companyName)) {
            companyName = params.companyName;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.tradeExecId)) {
            tradeExecId = params.tradeExecId;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.accountAllocationId)) {
            accountAllocationId = params.accountAllocationId;
        }
        if (useParamInAnyCase || params.ssoAction != null) {
            ssoAction = params.ssoAction;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.context)) {
            context = params.context;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.from)) {
            from = params.from;
        }
        if (useParamInAnyCase || params.displayRules != null) {
            displayRules = params.displayRules;
        }
        if (useParamInAnyCase || params.hints != null) {
            hints = params.hints;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.lensCodeName)) {
            lensCodeName = params.lensCodeName;
        }
        if (useParamInAnyCase || params.uriQuery != null) {
            uriQuery = params.uriQuery;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.widgetsList)) {
            widgetsList = params.widgetsList;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.extraParamsFormatted)) {
            extraParamsFormatted = params.extraParamsFormatted;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.valueForAllAccounts)) {
            valueForAllAccounts = params.valueForAllAccounts;
        }
        // Also copied in both modes, like skipSsoAuthentication above.
        simplifiedMode = params.simplifiedMode;
        if (useParamInAnyCase || params.ssoType != null) {
            ssoType = params.ssoType;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.srcProcess)) {
            srcProcess = params.srcProcess;
        }
        if (useParamInAnyCase || StringUtils.isNotEmpty(params.side)) {
            side = params.side;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRelUrl() {
        return relUrl;
    }

    public Integer getConid() {
        return conid;
    }

    public Integer getConidExtra() {
        return conidExtra;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSkipSsoAuthentication() {
        return skipSsoAuthentication;
    }

    public String[] getTradingIneligibilityReasons() {
        return tradingIneligibilityReasons;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTradeExecId() {
        return tradeExecId;
    }

    public String getAccountAllocationId() {
        return accountAllocationId;
    }

    public String getConidExStr() {
        return conidExStr;
    }

    public SsoAction getSsoAction() {
        return ssoAction;
    }

    public boolean isAllowNavigateInExtBrowser() {
        return allowNavigateInExtBrowser;
    }

    public String getFrom() {
        return from;
    }

    public List getDisplayRules() {
        return displayRules;
    }

    public Map getUriQuery() {
        return uriQuery;
    }

    public boolean isSimplifiedMode() {
        return simplifiedMode;
    }

    public SSOTypeForWebApps getSsoType() {
        return ssoType;
    }

    public String getSrcProcess() {
        return srcProcess;
    }

    public boolean isStorageEnabled() {
        return storageEnabled;
    }

    /**
     * Setters return this so calls can be chained, as fromWebAppConfig does.
     */
    public WebAppParams setStorageEnabled(boolean storageEnabled) {
        this.storageEnabled = storageEnabled;
        return this;
    }

    public String getSide() {
        return side;
    }

    public WebAppParams setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * The address of the page: its base URL.
     */
    public WebAppParams setUrl(String url) {
        // Alias that sets the base URL; the relative URL is untouched.
        return setBaseUrl(url);
    }

    /**
     * The path of the page under the base address: its relative URL.
     */
    public String getPath() {
        // Alias of getRelUrl; setPath likewise delegates to setRelUrl.
        return getRelUrl();
    }

    public WebAppParams setPath(String path) {
        return setRelUrl(path);
    }

    public WebAppParams setRelUrl(String relUrl) {
        this.relUrl = relUrl;
        return this;
    }

    public WebAppParams setConid(Integer conid) {
        this.conid = conid;
        return this;
    }

    public WebAppParams setConidExtra(Integer conidExtra) {
        this.conidExtra = conidExtra;
        return this;
    }

    public WebAppParams setTitle(String title) {
        this.title = title;
        return this;
    }

    public WebAppParams setSkipSsoAuthentication(boolean skipSsoAuthentication) {
        this.skipSsoAuthentication = skipSsoAuthentication;
        return this;
    }

    public WebAppParams setNewsArticleId(String newsArticleId) {
        this.newsArticleId = newsArticleId;
        return this;
    }

    public WebAppParams setTradingIneligibilityReasons(String[] tradingIneligibilityReasons) {
        this.tradingIneligibilityReasons = tradingIneligibilityReasons;
        return this;
    }

    public WebAppParams setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public WebAppParams setTradeExecId(String tradeExecId) {
        this.tradeExecId = tradeExecId;
        return this;
    }

    public WebAppParams setAccountAllocationId(String accountAllocationId) {
        this.accountAllocationId = accountAllocationId;
        return this;
    }

    public WebAppParams setConidExStr(String conidExStr) {
        this.conidExStr = conidExStr;
        return this;
    }

    public WebAppParams setSsoAction(SsoAction ssoAction) {
        this.ssoAction = ssoAction;
        return this;
    }

    public WebAppParams setAllowNavigateInExtBrowser(boolean allowNavigateInExtBrowser) {
        this.allowNavigateInExtBrowser = allowNavigateInExtBrowser;
        return this;
    }

    public WebAppParams setContext(String context) {
        this.context = context;
        return this;
    }

    public WebAppParams setFrom(String from) {
        this.from = from;
        return this;
    }

    public WebAppParams setDisplayRules(List displayRules) {
        this.displayRules = displayRules;
        return this;
    }

    public WebAppParams setUriQuery(Map uriQuery) {
        this.uriQuery = uriQuery;
        return this;
    }

    public WebAppParams setSimplifiedMode(boolean simplifiedMode) {
        this.simplifiedMode = simplifiedMode;
        return this;
    }

    public WebAppParams ssoType(SSOTypeForWebApps ssoType) {
        return setSsoType(ssoType);
    }

    public WebAppParams setSsoType(SSOTypeForWebApps ssoType) {
        this.ssoType = ssoType;
        return this;
    }

    public WebAppParams setSrcProcess(String srcProcess) {
        this.srcProcess = srcProcess;
        return this;
    }

    public WebAppParams setLensCodeName(String lensCodeName) {
        this.lensCodeName = lensCodeName;
        return this;
    }

    public WebAppParams setSide(String side) {
        this.side = side;
        return this;
    }

    @Override
    public WebAppParams clone() {
        // Builds a new instance field by field rather than through Object.clone. Strings, boxed
        // numbers and the ssoAction and ssoType references are shared with the original.
        // displayRules, hints and uriQuery get fresh containers, so adding or removing entries in
        // the copy leaves the original alone, while the tradingIneligibilityReasons array stays
        // shared.
        WebAppParams ret = new WebAppParams();
        ret.baseUrl = baseUrl;
        ret.relUrl = relUrl;
        ret.conid = conid;
        ret.conidExtra = conidExtra;
        ret.title = title;
        ret.skipSsoAuthentication = skipSsoAuthentication;
        ret.newsArticleId = newsArticleId;
        ret.tradingIneligibilityReasons = tradingIneligibilityReasons;
        ret.companyName = companyName;
        ret.tradeExecId = tradeExecId;
        ret.accountAllocationId = accountAllocationId;
        ret.conidExStr = conidExStr;
        ret.ssoAction = ssoAction;
        ret.allowNavigateInExtBrowser = allowNavigateInExtBrowser;
        ret.context = context;
        ret.from = from;
        ret.displayRules = displayRules != null ? new ArrayList(displayRules) : null;
        ret.widgetsList = widgetsList;
        ret.hints = hints != null ? new HashMap(hints) : null;
        ret.lensCodeName = lensCodeName;
        ret.uriQuery = uriQuery != null ? new HashMap(uriQuery) : null;
        ret.extraParamsFormatted = extraParamsFormatted;
        ret.valueForAllAccounts = valueForAllAccounts;
        ret.simplifiedMode = simplifiedMode;
        ret.ssoType = ssoType;
        ret.srcProcess = srcProcess;
        ret.launchSource = launchSource;
        ret.navigationHint = navigationHint;
        ret.side = side;
        ret.storageEnabled = storageEnabled;
        return ret;
    }

    public WebAppParams setValueForAllAccounts(String valueForAllAccounts) {
        this.valueForAllAccounts = valueForAllAccounts;
        return this;
    }

    public String getValueForAllAccounts() {
        return valueForAllAccounts;
    }

    public String getExtraParamsFormatted() {
        return extraParamsFormatted;
    }

    public WebAppParams setExtraParamsFormatted(String extraParamsFormatted) {
        this.extraParamsFormatted = extraParamsFormatted;
        return this;
    }

    public WebAppParams setWidgetsList(String widgetsList) {
        this.widgetsList = widgetsList;
        return this;
    }

    public String getWidgetsList() {
        return widgetsList;
    }

    public WebAppParams setLaunchSource(String launchSource) {
        this.launchSource = launchSource;
        return this;
    }

    public String getLaunchSource() {
        return launchSource;
    }

    public WebAppParams setNavigationHint(String navigationHint) {
        this.navigationHint = navigationHint;
        return this;
    }

    public String getNavigationHint() {
        return navigationHint;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // The hash code in hex tells instances apart in logs; ssoType is printed by its codeName
        // and shows "null" when absent.
        ret.append("Hash code = ").append(Integer.toHexString(hashCode())).append(" m_baseUrl = ").append(baseUrl).append(" m_relUrl = ").append(relUrl).
            append(" m_conid = ").append(conid).append(" m_title = ").append(title).append(" m_skipSsoAuthentication = ").append(skipSsoAuthentication).
            append(" m_newsArticleId = ").append(newsArticleId).append(" m_tradingIneligibilityReasons = ").append(tradingIneligibilityReasons).
            append(" m_companyName = ").append(companyName).append(" m_tradeExecId = ").append(tradeExecId).append(" m_accountAllocationId = ").append(accountAllocationId).
            append(" m_conidExStr = ").append(conidExStr).
            append(" m_ssoAction = ").append(ssoAction).append(" m_allowNavigateInExtBrowser = ").append(allowNavigateInExtBrowser).
            append(" m_context = ").append(context).append(" m_from = ").append(from).
            append(" m_displayRules = ").append(displayRules).append(" m_widgetsList = ").append(widgetsList).append(" m_hints = ").append(hints).append(" m_lensCodeName = ").append(lensCodeName).
            append(" m_uriQuery = ").append(uriQuery).append(" m_extraParamsFormatted = ").append(extraParamsFormatted).append(" m_valueForAllAccounts = ").append(valueForAllAccounts).
            append(" m_simplifiedMode = ").append(simplifiedMode).append(" m_ssoType = ").append(ssoType != null ? ssoType.codeName() : "null").
            append(" m_srcProcess = ").append(srcProcess).append(" side = ").append(side);
        return ret.toString();
    }

    public static WebAppParams fromWebAppConfig(LinkInfo linkInfo) {
        // skipSsoAuthentication is the inverse of the link's requiresSso, so a link that requires
        // SSO yields false, and the link's URL becomes baseUrl; all other fields keep their
        // defaults.
        return new atws.shared.web.WebAppParams().setSkipSsoAuthentication(!linkInfo.requiresSso()).setBaseUrl(linkInfo.getUrl());
    }

}
