/*
 * Runs the option chains web app for combos inside a web-driven host. start resets readiness,
 * replaces the URL logic, refreshes, and re-registers a COMBO command with Control; release undoes
 * the URL logic and the command. Messages from the page are filtered by type in
 * preProcessReceivedData. Picked items either finish the activity with a result or go to the base
 * handling, depending on the startup mode. readyFlag is shared with the inner URL logic so that an
 * account change forces exactly one reload.
 */
package app.combo;

import android.app.Activity;
import android.content.Intent;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.options.OptionsUtils;
import atws.shared.util.MobileTool;

import account.Account;

import control.Control;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.UrlBuilder;

import melneno.RestWebAppName;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;
import melneno.WebViewUrl;

public class ComboWebAppSubscription extends WebDrivenSubscription {

    /**
     * Not final: reConfigure swaps it. It is read by the handshake, by the security type fallbacks
     * and by the startup-mode checks.
     */
    public OptionsUtils.WebAppStartParams options;
    public OptionChainsUrlLogic urlLogic;
    public WebDrivenCommand command;
    public boolean isConfigured = false;
    /**
     * Raised by onAccountChanged when the account differs, and consumed by
     * OptionChainsUrlLogic.createWebViewUrl.
     */
    public final AtomicBoolean readyFlag = new AtomicBoolean();
    /**
     * Built once per subscription with this subscription as its enclosing instance, so it reads
     * the host only at perform time.
     */
    public final StateBoundSubscription.DeferredState refreshListener = new ComboSubscriptionListener(this);

    public ComboWebAppSubscription(final BaseSubscription.SubscriptionKey _key, OptionsUtils.WebAppStartParams _options) {
        super(_key);
        options = _options;
    }

    /** The settings the page kept on the device (save_settings_local), as JSON text; null when none. */
    public String getLocalSettings() {
        atws.shared.persistent.ConfigStorage storage = atws.shared.persistent.ConfigStorage.instance;
        // Also returns null when ConfigStorage has no instance yet, not only when the key is
        // absent.
        return storage != null ? storage.getString(buildStorageKey(), null) : null;
    }

    @Override
    public String getUrlSuffix() {
        return null;
    }

    @Override
    public boolean isRolloverMode() {
        return options.getStartupMode() == OptionsUtils.ComboWebAppStartupMode.ROLLOVER;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COMBO;
    }

    @Override
    public ContractSelectedParcelable createSelection(String securityType, String secType) {
        ContractSelectedParcelable selection;
        // The incoming secType argument is always overwritten. A spec with legs becomes BAG, and a
        // single contract takes the type from the start params.
        if (new ComboContract(securityType).hasLegs()) {
            secType = SecurityType.BAG.getCode();
        } else {
            secType = options.getSecType().getCode();
        }
        selection = super.createSelection(securityType, secType);
        // The selection carries the chain's symbol as its underlying, whatever contract was
        // picked.
        selection.getQuoteItem().setUnderlying(options.getSymbol());
        return selection;
    }

    @Override
    public void addDataPayload(JSONObject json) {
        WebDrivenView view = getView();
        // Without a bound view, json is left untouched.
        if (view != null) {
            fillPayload(json, view);
        }
    }

    @Override
    public String preProcessReceivedData(JSONObject json) {
        String result = null;

        try {
            // P is read before the type check, so a message without a P object throws and ends in
            // the catch returning null, even for HS.
            JSONObject payload = json.getJSONObject("P");
            String messageType = json.getString("T");

            if(getLogger().isDebugEnabled()) getLogger().debug(String.format(".preProcessReceivedData: type=%s (data=%s)",
                    messageType, json));
            // HS is compared case-sensitively, while BT, PR and IN ignore case. Only BT and PR
            // pass their payload on; for example, T "PR" with P {"a":1} returns "{\"a\":1}".
            if (StringUtils.isEqualTo(messageType, "HS")) {
                payload = null;
            } else if (!CommonUtils2.equalsIgnoreCase(messageType, "BT") &&
                    !CommonUtils2.equalsIgnoreCase(messageType, "PR")) {
                // An IN with an empty payload is dropped silently. Every other unexpected type, or
                // an IN carrying data, is logged as a warning and dropped.
                if (!CommonUtils2.equalsIgnoreCase(messageType, "IN") || payload.length() != 0) { // empty data at the command
                    getLogger().warn(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s",
                            messageType, json));
                }
                payload = null;
            }

            if (payload != null) {
                result = payload.toString();
            }
        } catch (JSONException e) {
            getLogger().error(".preProcessReceivedData. JSON exception: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public QuotePersistentItem buildQuoteItem(String conIdExStr) {
        QuotePersistentItem item = super.buildQuoteItem(conIdExStr);
        // Fills the security type only when the base left it empty: BAG for a contract with legs,
        // otherwise the start params' type.
        if (StringUtils.isEmpty(item.getSecType())) {
            SecurityType secType;
            if (item.getConIdEx().hasLegs()) {
                secType = SecurityType.BAG;
            } else {
                secType = options.getSecType();
            }
            item.setSecType(secType.getCode());
        }
        return item;
    }

    @Override
    public void onItemSelected(final QuotePersistentItem.QuotePersistentItemBuilder item) {
        OptionsUtils.ComboWebAppStartupMode webAppMode = options.getStartupMode();
        // In the single- and multiple-selection modes, picking an item ends the screen with that
        // item, run through runAsync. Every other mode, such as ROLLOVER, uses the base behaviour.
        switch (webAppMode) {
            case SINGLE_SELECTION:
            case MULTIPLE_SELECTION:
                final ComboWebAppSubscription sub = this;
                runAsync(() -> sub.finishWithResult(item));
                break;
            default:
                super.onItemSelected(item);
                break;
        }
    }

    public final void finishWithResult(final QuotePersistentItem.QuotePersistentItemBuilder item) {
        Activity activity = getActivity();
        if (activity != null) {
            // The caller receives the picked contract's spec under the
            // "atws.activity.conidExchange" extra with RESULT_OK. Without an activity, nothing is
            // returned and only a warning is logged.
            Intent retIntent = new Intent().putExtra("atws.activity.conidExchange", item.getConIdEx().getSpec());
            activity.setResult(android.app.Activity.RESULT_OK, retIntent);
            activity.finish();
        } else {
            getLogger().warn(".showQuoteDetails can't finish activity. Activity is null");
        }
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost f) {
    }

    @Override
    public void release() {
        // The URL logic is cleaned up and dropped, and the command is removed from Control, before
        // the base release runs.
        if (urlLogic != null) {
            urlLogic.cleanup();
            urlLogic = null;
        }
        Control.getInstance().removeCommand(command);
        super.release();
    }

    @Override
    public WebAppHandshake createHandshake() {
        return new ComboWebAppParams(options);
    }

    @Override
    public void addExtraParams(JSONObject p, JSONObject params) throws JSONException {
        super.addExtraParams(p, params);
        // Adds the web app version as "V" after the base has filled its own extra params.
        p.put("V", getVersion());
    }

    /**
     * A changed account forces the web app URL to be reloaded.
     */
    @Override
    public void onAccountChanged(Account account) {
        // Compared with getAccount() as read before the base handler runs. The same account clears
        // the flag, and the flag is set before super is called, so anything that call triggers
        // already sees it.
        readyFlag.set(!StringUtils.areEqual(getAccount(), account));
        super.onAccountChanged(account);
    }

    public void setConfigured(boolean value) {
        isConfigured = value;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public void reConfigure(OptionsUtils.WebAppStartParams opts) {
        // Only replaces the start params and logs them; nothing is restarted here. The new params
        // apply where options is next read, such as the next handshake from createHandshake.
        options = opts;
        getLogger().log(String.format(".reConfigure: webAppStartParams=%s)", options), true);
    }

    public StateBoundSubscription.DeferredState getRefreshListener() {
        return refreshListener;
    }

    @Override
    public void start() {
        // Order matters: readiness is reset first, and any previous URL logic is cleaned up before
        // being replaced, so repeated start calls replace state rather than pile it up.
        webAppReady.set(false);
        if (urlLogic != null) {
            urlLogic.cleanup();
        }
        urlLogic = new OptionChainsUrlLogic(this);
        urlLogic.start();

        // Runs after the new URL logic exists, so the refresh works against it.
        refresh();

        // The old command is removed before the new one is added, so Control keeps at most one
        // command from this subscription.
        if (command != null) {
            Control.getInstance().removeCommand(command);
        }
        command = new WebDrivenCommand(getCommandId(), getCommandHandler(), getCommandType().type());
        Control.getInstance().addCommand(command);
    }

    @Override
    public String getScreenName() {
        return "WebAppComboSubscription";
    }

    /**
     * URL logic for the option chains REST web app. It takes its account from the enclosing
     * subscription and is enabled by the option chains feature flag. Its pages are neither
     * refreshable, cacheable nor persistent.
     */
    public class OptionChainsUrlLogic extends RestWebAppInitDataLogic {

        public OptionChainsUrlLogic(final WebDrivenHost _host) {
            super(_host, RestWebAppName.OPTION_CHAINS, null);
        }

        @Override
        public Account getAccount() {
            return ComboWebAppSubscription.this.getAccount();
        }

        @Override
        public boolean isFeatureEnabled() {
            return FeaturesHelper.instance().isOptionChainsEnabled();
        }

        @Override
        public boolean isRefreshable() {
            return false;
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder params) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder url = super.composeUrl(params);
            // Adds nextGen=true always, and optionWizard according to whether the device tool
            // supports it.
            UrlBuilder.appendBoolean(url, "nextGen", Boolean.TRUE);
            UrlBuilder.appendBoolean(url, "optionWizard", MobileTool.OPTION_WIZARD.isSupported());
            return url;
        }

        @Override
        public WebViewUrl createWebViewUrl(boolean reload) {
            // getAndSet(false) consumes the flag. After an account change, the first URL built
            // reloads; later ones reload only when the caller asks.
            return super.createWebViewUrl(readyFlag.getAndSet(false) || reload);
        }
    }

}
