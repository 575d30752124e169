package app.news;

import account.Account;
import account.AccountModel;

import android.util.Pair;

import app.locale.LanguageManager;
import app.logging.StringUtils;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic.URLComposeException;
import atws.activity.melneno.restapiwebapp.news2.BaseNewsFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;

import quotes.details.QuoteDetailsHandler;

import ssoserver.RestWebAppSsoParamsMgr;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.RestWebAppName;

/**
 * Base subscription for the searchable news web app.
 * Tracks the native header state: the pending back payload, the selected right buttons
 * and the title sent by the web app.
 */
public abstract class SearchableNewsBase extends RestWebAppSubscription {

    /**
     * While non-empty, back presses send this text as the "backpress" message and onNavigate skips
     * navigation.
     */
    public String pendingPayload;
    public String pendingTitle;
    /**
     * Copy-on-write, so unregisterItems iterates a snapshot while header callbacks add to it.
     * Equal button texts share one entry.
     */
    public Set selectedItems = new CopyOnWriteArraySet();

    /**
     * Native header listener used while the news3 web app is not allowed.
     */
    public QuoteDetailsHandler nativeListener = new QuoteDetailsHandler() {
        @Override
        public void onRightEmpty() {
            clearPendingPayload();
        }

        // In this listener the right button, not a left one, sets the back payload.
        @Override
        public void onRightButton(String text, String confirmationMessage, String action) {
            pendingPayload = text;
            setNavigationIcon(TwsToolbar.NavDefaultDrawable.BACK);
            updateToolbar();
        }
    };

    /**
     * Native header listener used while the news3 web app is allowed.
     */
    public QuoteDetailsHandler webListener = new QuoteDetailsHandler() {

        @Override
        public void onLeftEmpty() {
            clearPendingPayload();
        }

        @Override
        public void onRightEmpty() {
            clearSelectedItems();
        }

        @Override
        public void onLeftButton(String text, String confirmationMessage, String leftIcon) {
            pendingPayload = text;
            // A code name that maps to no icon type falls back to the back arrow.
            WebDrivenSubscription.LeftIconType use = WebDrivenSubscription.LeftIconType.getByCodeName(leftIcon);
            if (use != null) {
                setNavigationIcon(use.navDrawable());
            } else {
                setNavigationIcon(TwsToolbar.NavDefaultDrawable.BACK);
            }
            updateToolbar();
        }

        @Override
        public void onLeftMissing() {
            clearPendingPayload();
        }

        @Override
        public void onRightMissing() {
            clearSelectedItems();
        }

        @Override
        public void onRightButton(String text, String confirmationMessage, String action) {
            applyNavigation(confirmationMessage, text, action);
            // Items are keyed by button text only, so two buttons with the same text count once.
            selectedItems.add(text);
            updateToolbar();
        }

        // A new right-button list is starting, so the previous items are unregistered and dropped
        // before the new buttons arrive.
        @Override
        public void onRightStart() {
            unregisterItems(selectedItems);
            selectedItems.clear();
            updateToolbar();
        }

        @Override
        public void onTitle(String title) {
            // The refresh runs only when the title changes, and it is posted rather than run
            // inline.
            if (!StringUtils.isEqual(title, pendingTitle)) {
                pendingTitle = title;
                refreshNewsFragmentLater();
            }
        }

    };

    public SearchableNewsBase(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    /**
     * Lets the news fragment handle back presses while it has back history.
     */
    @Override
    public void onBackPressed(final BaseActivity activity) {
        // Without a BaseNewsFragment the base handling runs. A fragment with back
        // history consumes the press itself.
        BaseFragmentHost bgFrag = getActiveFragment();
        if (bgFrag instanceof BaseNewsFragment) {
            BaseNewsFragment ntv = (BaseNewsFragment) bgFrag;
            if (!ntv.hasBackHistory()) {
                super.onBackPressed(activity);
            } else {
                ntv.finishOnBack();
            }
        } else {
            super.onBackPressed(activity);
        }
    }

    /**
     * Returns the pending payload as the &quot;backpress&quot; {@link BackPressMessage}
     * when one is present.
     */
    @Override
    public BackPressMessage getBackPressMessage() {
        if (StringUtils.isNotEmpty(pendingPayload)) {
            JSONObject payload = toJsonObject(pendingPayload);
            return new BackPressMessage(payload.toString());
        }
        return super.getBackPressMessage();
    }

    public static class SearchableNewsSubscription extends RestWebAppInitDataLogic {

        public SearchableNewsSubscription(WebDrivenHost subscriptionHost, WebAppParams initData) {
            super(subscriptionHost, RestWebAppName.SEARCHABLE_NEWS, initData);
        }

        @Override
        public String getLanguageParam() {
            // Both codes are sent only when they differ. For example, iso "en" with tws "eng"
            // gives "en,eng", while equal codes give just the iso one.
            Pair<String, String> langPair = LanguageManager.getLanguagePair();

            String twsLang = langPair.second;
            String isoLang = langPair.first;

            return !StringUtils.isEqual(twsLang, isoLang) ? (isoLang + "," + twsLang) : isoLang;
        }

        @Override
        public boolean isRootNavigation() {
            return true;
        }

        @Override
        public boolean isReloadable() {
            return true;
        }

        @Override
        public boolean isNativeHeaderEnabled() {
            return false;
        }


        /** The holder of the account the news are shown for; null shows the selected account. */
        public AccountModel getAccountModel() {
            return null;
        }

        @Override
        public Account getAccount() {
            AccountModel model = getAccountModel();
            return model != null ? account.AllocationDataHolder.forAccount(model.getAccountId()) : super.getAccount();
        }

        /** The contract whose news are requested. */
        public Integer getRequestKey() {
            return super.getContractId();
        }

        @Override
        public Integer getContractId() {
            return getRequestKey();
        }

        /** Whether the page may be kept and shown again. */
        public boolean allowsReuse() {
            return super.isWebViewReused();
        }

        @Override
        public boolean isWebViewReused() {
            return allowsReuse();
        }

        /** The address with its parameters; lists that load more items while scrolling add theirs. */
        public StringBuilder appendInfScrollParam(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
            return super.appendParams(paramsHolder);
        }

        @Override
        public StringBuilder appendParams(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
            return appendInfScrollParam(paramsHolder);
        }

        @Override
        public WebAppParams applyInitData(WebAppParams params) {
            WebAppParams rv = super.applyInitData(params);
            final String baseUrl = rv.getBaseUrl();

            // The URL ends with "#/" exactly once: "…/news" becomes "…/news#/", one already ending
            // in "#/" is kept, and null stays null.
            if (baseUrl != null) {
                rv.setBaseUrl(baseUrl.endsWith("#/") ? baseUrl : baseUrl + "#/");
            }
            return rv;
        }

    }

    /**
     * Handles the open-feedback action on the news fragment.
     */
    @Override
    public String handleAction(String actionCode) {
        // The feedback action never reaches super, even when no news fragment is active.
        if (StringUtils.isEqual(actionCode, "COD_OPEN_FEEDBACK")) {
            BaseFragmentHost bgFrag = getActiveFragment();
            if (bgFrag instanceof BaseNewsFragment) {
                BaseNewsFragment ntv = (BaseNewsFragment) bgFrag;
                ntv.updateNavigation();
            }
            return null;
        }
        return super.handleAction(actionCode);
    }

    @Override
    public String handleNativeCall(JSONObject json, String subType) throws JSONException {
        // Sub-types claimed by the URL logic are dropped here and not passed on.
        if (isHandledByUrlLogic(subType)) {
            return null;
        }

        if (StringUtils.isEqual("native_header", subType)) {
            // The listener is picked on every command, so a change to the news3 feature applies
            // from the next header message.
            WebDrivenSubscription.NativeHeaderHandler h = new WebDrivenSubscription.NativeHeaderHandler(
                    AllowedFeatures.isNews3WebappAllowed() ?
                    this.webListener :
                    this.nativeListener,
                    json);
            h.process();
            return null;
        } else if (StringUtils.isEqual("save", subType)) {
            JSONObject jData = json.optJSONObject("data");
            if (jData != null) {
                // optBoolean gives false for a missing key, so only an explicit true in "data"
                // clears the payload.
                final Boolean success = CommonUtils2.valueOrDefaultBoolean(jData.optBoolean("success"), false);
                // a successful save drops the pending payload
                if (success) {
                    clearPendingPayload();
                }
            }
            return null;
        }
        return super.handleNativeCall(json, subType);
    }

    @Override
    public WebDrivenSubscription.MessageHandler createMessageHandler() {
        return new WebDrivenSubscription.DefaultMessageHandler();
    }

    /**
     * Check if there is a pending payload to send back to the web app.
     */
    public boolean hasPendingPayload() {
        return StringUtils.isNotEmpty(pendingPayload);
    }

    /**
     * Check if there are selected right-button items in the native header.
     */
    public boolean hasSelectedItems() {
        return !selectedItems.isEmpty();
    }

    /**
     * Check if the url starts with the prefix of the web app url logic.
     */
    public boolean startsWithUrlPrefix(String url) {
        // A local copy, so the null check and the prefix lookup use the same reference.
        RestWebAppUrlLogic urlLogic = this.urlLogic;
        return urlLogic != null && url.startsWith(urlLogic.getUrlPrefix());
    }

    /**
     * Skips navigation while a payload is pending and the view has an active fragment.
     */
    @Override
    public void onNavigate(WebDrivenView wdView, String url) {
        // Navigation is skipped only while a payload is pending and a fragment is shown. In that
        // case only the loading state is turned off.
        if (hasPendingPayload() && wdView instanceof BaseFragmentHost && ((BaseFragmentHost) wdView).getActiveFragment() != null) {
            setLoadingState(false);
        } else {
            super.onNavigate(wdView, url);
        }
    }

    /**
     * Clears the pending payload before handling the JSON result.
     */
    @Override
    public String onJsonResult(JSONObject json) throws JSONException {
        // Any JSON result ends the pending back state before the base handling runs.
        clearPendingPayload();
        return super.onJsonResult(json);
    }

    /**
     * Clear any "selected" rows from the native side.
     */
    public final void clearSelectedItems() {
        // Unregister before clearing, because the set is the only record of what was registered.
        unregisterItems(selectedItems);
        selectedItems.clear();
        updateToolbar();
    }

    /**
     * Cleans "pending payload" config.
     */
    public final void clearPendingPayload() {
        // The old payload, possibly null, is unregistered before it is dropped, and the icon goes
        // back to the default arrow.
        unregisterItem(pendingPayload);
        pendingPayload = null;
        setNavigationIcon(TwsToolbar.NavDefaultDrawable.BACK);
        updateToolbar();
    }

    /**
     * Return the last title sent by the web app.
     */
    public String getPendingTitle() {
        return pendingTitle;
    }

    /**
     * Posts a refresh of the news fragment.
     */
    public void refreshNewsFragmentLater() {
        // Deferred through postRunnable, so the title update runs after the current callback
        // returns.
        postRunnable(this::refreshNewsFragment);
    }

    /**
     * Refresh toolbar title and subtitle.
     */
    private void refreshNewsFragment() {
        BaseFragmentHost bgFrag = getActiveFragment();
        if (bgFrag instanceof BaseNewsFragment) {
            ((BaseNewsFragment) bgFrag).updateToolbarTitle();
        }
    }

    /**
     * Clear our "selected items" in a native header
     * and pending "search" config if present.
     */
    @Override
    public void onRelogin() {
        // With news3 allowed, header state survives a relogin. Only the native-listener state is
        // cleared.
        if(!AllowedFeatures.isNews3WebappAllowed()) {
            clearPendingPayload();
            clearSelectedItems();
        }
        super.onRelogin();
    }

    @Override
    public WebAppParams getInitData() {
        WebAppParams params = super.getInitData();
        // Fails fast with NullPointerException rather than handing out null init data.
        Objects.requireNonNull(params);
        return params;
    }
}
