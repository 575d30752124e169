/*
 * Runs the Tax Optimizer web app and manages account switches through a close-session exchange
 * with it. When the account chooser picks a different account, onAccountChanged stores it in
 * requestedAccount, disables the chooser and emulates a back press. sendBackPressToWebApp marks
 * the state REQUESTED, and the back-press message this class builds carries the "cancel" action.
 * The web app's "cancel" reply goes through preProcessCustomSentData to handleCancelMessage on the
 * UI thread. That reply exits, switches account and restarts, waits, or rolls the chooser back.
 * preBind and postUnbind attach the shared accountListener to the chooser, and the inner URL logic
 * masks account-id digits in logged URLs.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import account.Account;
import account.AccountFilter;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.DigitMasker;
import atws.shared.web.WebAppParams;

import common.AccountRelatedDataCallbackWrapper;

import localization.ResourceStrings;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Logger2;
import utils.StringUtils;
import utils.UrlBuilder;

import melneno.RestWebAppName;

/**
 * Subscription for the Tax Optimizer web app.
 */
public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription {
    /**
     * A "cancel" message that arrived while no activity was available; preBind replays it and
     * clears it, and a newer delayed message overwrites an older one.
     */
    public JSONObject delayedMessage;

    /**
     * Account picked in the chooser but not yet applied; null means no switch is pending, which
     * handleCancelMessage reads as a plain exit.
     */
    public Account requestedAccount;
    /**
     * Fixed at construction; when false, preBind does not wire the chooser, rollbackAccount does
     * nothing, and resetAccountState leaves account events off.
     */
    public final boolean accountChooserEnabled;
    /**
     * Gate for onAccountChanged; resetSubscriptionState turns it off and resetAccountState sets it
     * from accountChooserEnabled.
     */
    public boolean processAccountChangeEvents = false;

    /**
     * Stays null until a reset or back press sets it; REQUESTED makes preBind show
     * requestedAccount rather than the current account.
     */
    public CloseSessionDialogState closeSessionDialogState;

    public TaxOptimizerWebAppSubscription(BaseSubscription.SubscriptionKey key, final WebAppParams params, Account account, boolean accountChooserEnabled) {
        super(key, params);
        setCurrentAccount(account);
        this.accountChooserEnabled = accountChooserEnabled;
    }

    /**
     * One shared instance, so the same reference is set as filter and source on the chooser in
     * preBind, rollbackAccount and postUnbind.
     */
    public final AccountFilter accountListener = this::onAccountChanged;

    /**
     * Ignored while events are gated off or when the chosen account equals the current one, so
     * reselecting the current account starts nothing.
     */
    public void onAccountChanged(Account curAcct) {
        if (!processAccountChangeEvents) {
            return;
        }
        if (AccountRelatedDataCallbackWrapper.equalAccounts(getCurrentAccount(), curAcct)) {
            return;
        }
        // The chooser stays disabled while the web app decides; only rollbackAccount re-enables
        // it, and a switch that goes ahead restarts the subscription instead.
        View accountChoicerView = getAccountChoicerView(getFragment());
        if (accountChoicerView != null) {
            accountChoicerView.setEnabled(false);
        }
        requestedAccount = curAcct;
        BaseFragmentHost fragment = getFragment();
        if (fragment instanceof WebDrivenFragment) {
            ((WebDrivenFragment) fragment).emulateBackPress();
        }
    }

    /**
     * Returns null for hosts that do not provide a chooser, including a null fragment, because
     * instanceof is false for null.
     */
    public final AccountChoicerView getAccountChoicerView(BaseFragmentHost fragment) {
        return fragment instanceof IAccountChooserProvider ? ((IAccountChooserProvider) fragment).getAccountChooserView() : null;
    }

    /**
     * REQUESTED is set before the superclass sends the message, so a rebind during the exchange
     * still shows the requested account.
     */
    @Override
    public BackPressMessage sendBackPressToWebApp() {
        closeSessionDialogState = CloseSessionDialogState.REQUESTED;
        Logger2 logger = g5();
        if (logger.isDebugEnabled()) {
            logger.debug(".sendBackPressToWebApp. CloseSessionDialogState = REQUESTED");
        }
        return super.sendBackPressToWebApp();
    }

    public CloseSessionDialogState getCloseSessionDialogState() {
        return closeSessionDialogState;
    }

    public void setCloseSessionDialogState(CloseSessionDialogState state) {
        closeSessionDialogState = state;
    }

    /**
     * Logs the state fields at one point in time; with no URL logic yet, it prints a placeholder
     * instead of the loading URL.
     */
    public void dumpSubscriptionData() {
        Logger2 logger = g5();
        logger.log("-------------------- Tax Optimizer subscription data dump start --------------------", true);
        logger.log("Webapp loading URL: " + (urlLogic != null ? urlLogic.loadingUrl() : "unknown. Logic is unavailable"), true);
        logger.log("Current account: " + getCurrentAccount(), true);
        logger.log("Requested account: " + requestedAccount, true);
        logger.log("Close session dialog state: " + closeSessionDialogState, true);
        logger.log("Account chooser enabled: " + accountChooserEnabled, true);
        logger.log("Allow process account change events: " + processAccountChangeEvents, true);
        logger.log("-------------------- Tax Optimizer subscription data dump finish -------------------", true);
    }

    /**
     * Acts only on a "data" object in the message. {"exit":true} with no requested account exits.
     * If current is A and requested is B, it switches to B and restarts; if both are A, nothing
     * changes. {"wait":true} leaves everything as is. Any other data rolls back.
     */
    public final void handleCancelMessage(@NonNull JSONObject message, @NonNull Logger2 logger) {
        final JSONObject data = message.optJSONObject("data");
        if (data != null) {
            if (data.optBoolean("exit", false)) {
                if (requestedAccount == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(".preProcessCustomSentData exit allowed. CloseSessionDialogState = EXIT_ALLOWED");
                    }
                    exitSession(CloseSessionDialogState.EXIT_ALLOWED);
                    return;
                }
                if (!AccountRelatedDataCallbackWrapper.equalAccounts(getCurrentAccount(), requestedAccount)) {
                    setCurrentAccount(requestedAccount);
                    logger = g5();
                    if (logger.isDebugEnabled()) {
                        logger.debug(".preProcessCustomSentData exit not allowed. Account changing");
                    }
                    restartSubscription();
                    return;
                }
                // The requested account is already current, so neither the state nor the chooser
                // is touched here.
                return;
            }
            if (data.optBoolean("wait", false)) {
                return;
            }
            // Neither exit nor wait was given, so the web app refused the switch and the chooser
            // returns to the current account.
            rollbackAccount();
            closeSessionDialogState = CloseSessionDialogState.INITIAL;
            if (logger.isDebugEnabled()) {
                logger.debug(".preProcessCustomSentData account rolled back. CloseSessionDialogState = INITIAL");
            }
        }
    }

    /**
     * Clears the pending account before checking the views, so even when the fragment, activity or
     * chooser is missing, the switch is dropped. When the views exist, it restores the chooser's
     * selection, re-enables it, reattaches the listener and shows a toast.
     */
    public final void rollbackAccount() {
        if (!accountChooserEnabled) {
            return;
        }
        requestedAccount = null;

        BaseFragmentHost fragment = getFragment();
        if (fragment == null) {
            g5().warning(".rollbackAccount can't enabled account rollback. Fragment not found");
            return;
        }

        AccountChoicerView chooserView = getAccountChoicerView(fragment);
        Activity activity = fragment.getActivity();
        if (activity == null || chooserView == null) {
            g5().warning(".rollbackAccount can't account rollback. activity is NULL: " +
                    (activity == null) + " view is NULL: " + (chooserView == null));
            return;
        }

        chooserView.setAccountFilter(accountListener);
        chooserView.setSelectedAccount(getCurrentAccount());
        chooserView.validateSelection();
        chooserView.setEnabled(true);
        chooserView.setAccountSource(accountListener);

        Toast.makeText(activity, ResourceStrings.getString(R.string.ACCOUNT_ROLLBACK), Toast.LENGTH_LONG).show();
    }

    /**
     * Always returns null. Actions the URL logic handles are skipped, "cancel" is handled, and any
     * other action is only logged.
     */
    @Override
    public String preProcessCustomSentData(JSONObject message, String action2) {
        if (isHandledByUrlLogic(action2)) {
            return null;
        }

        Logger2 l = g5();
        if (AccountRelatedDataCallbackWrapper.equalStrings(action2, "cancel")) {
            if (l.isDebugEnabled()) {
                l.debug(".preProcessCustomSentData CANCEL action processing");
            }

            final Activity activity = activity();
            if (activity == null) {
                delayedMessage = message;
                l.debug(".preProcessCustomSentData can't process cancel action. activity is null. Message delayed");
                return null;
            }

            // Hopped to the UI thread because handling can change chooser views, show a toast or
            // press back.
            activity.runOnUiThread(() -> handleCancelMessage(message, l));
        } else {
            l.warning(String.format(".preProcessCustomSentData: unknown action \"%s\"(%s)", action2, message));
        }
        return null;
    }

    /**
     * The state is stored before the back press so it is already in place when the back press is
     * handled; without an activity only the state changes.
     */
    public final void exitSession(@NonNull CloseSessionDialogState closeSessionDialogState) {
        this.closeSessionDialogState = closeSessionDialogState;
        Activity activity = activity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Sets accountListener as the chooser's filter before the superclass unbind runs; with no
     * chooser it only logs.
     */
    @Override
    public void postUnbind(BaseFragmentHost fragment) {
        AccountChoicerView accountChoicerView = getAccountChoicerView(fragment);
        if (accountChoicerView != null) {
            accountChoicerView.setAccountFilter(accountListener);
        } else {
            g5().warning(".postUnbind can't remove account listener. AccountChoicerView is not found");
        }
        super.postUnbind(fragment);
    }

    /**
     * Passes the loggable URL through the URL logic's composeUrl, which masks the account id;
     * without URL logic a fixed text is returned instead of any URL.
     */
    @Override
    public String getLoggableUrl(String loadingUrl) {
        return urlLogic != null ? urlLogic.composeUrl(super.getLoggableUrl(loadingUrl))
                : "URL was not obfuscated and will not be logged";
    }

    /**
     * A current account is required because the URL logic reads it when composing the URL.
     */
    @Override
    public boolean isReadyForBind() {
        return super.isReadyForBind() && getCurrentAccount() != null;
    }

    /**
     * The chooser is selected and wired before the superclass bind, and a delayed cancel message
     * is replayed only after it, through the same path as a live message.
     */
    @Override
    public void preBind(BaseFragmentHost fragment) {
        Logger2 l = g5();
        if (accountChooserEnabled) {
            AccountChoicerView accountChoicerView = getAccountChoicerView(fragment);
            if (accountChoicerView == null) {
                l.warning(".preBind can't add account listener. AccountChoicerView is not found");
            } else {
                if (closeSessionDialogState == CloseSessionDialogState.REQUESTED && requestedAccount != null) {
                    accountChoicerView.setSelectedAccount(requestedAccount);
                } else if (getCurrentAccount() != null) {
                    accountChoicerView.setSelectedAccount(getCurrentAccount());
                }
                accountChoicerView.registerListener();
                accountChoicerView.setAccountSource(accountListener);
            }
        }
        super.preBind(fragment);

        if (delayedMessage != null) {
            l.debug(".preBind unprocessed message found. Message: " + delayedMessage);
            preProcessCustomSentData(delayedMessage, "cancel");
            delayedMessage = null;
        }
    }

    /**
     * Turns account-change events off until resetAccountState turns them on again.
     */
    @Override
    public void resetSubscriptionState() {
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        processAccountChangeEvents = false;
        super.resetSubscriptionState();
    }

    /**
     * Builds {"action":"cancel"}; on a JSONException it logs and returns null.
     */
    @Override
    public BackPressMessage createBackPressMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "cancel");
            return new BackPressMessage(jsonObject.toString());
        } catch (JSONException e) {
            g5().err("backPressMessage: " + e, e);
        }
        return null;
    }

    /**
     * Drops any pending switch and turns account events on only when the chooser is enabled.
     */
    @Override
    public void resetAccountState() {
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        requestedAccount = null;
        processAccountChangeEvents = accountChooserEnabled;
        super.resetAccountState();
    }

    @NonNull
    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public String getLogTag() {
        return "TaxOptimizerWebAppSubscription";
    }

    /**
     * Without init data, every URL parameter and the contract id are null.
     */
    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        if (initData != null) {
            return new TaxOptimizerUrlLogic(this, initData.getConid(), initData.getTitle(), initData.getCompanyName(), initData.getTradeExecId());
        }
        return new TaxOptimizerUrlLogic(this, null, null, null, null);
    }

    /**
     * INITIAL means no exchange, REQUESTED means a back press was sent and the reply is awaited,
     * and EXIT_ALLOWED means the web app agreed to close.
     */
    public enum CloseSessionDialogState {INITIAL, REQUESTED, EXIT_ALLOWED}

    /**
     * An inner class, so getAccount always reads the enclosing subscription's current account,
     * including after setCurrentAccount switches it.
     */
    public class TaxOptimizerUrlLogic extends NamedRestWebAppUrlLogic {
        public final Integer contractId;
        public final String symbol;
        public final String companyName;
        public final String execId;

        public TaxOptimizerUrlLogic(WebDrivenHost host, Integer contractId, String symbol, String companyName, String execId) {
            super(host, RestWebAppName.TAX_OPTIMIZER);
            this.contractId = contractId;
            this.symbol = symbol;
            this.companyName = companyName;
            this.execId = execId;
        }

        @Override
        public Account getAccount() {
            return TaxOptimizerWebAppSubscription.this.getCurrentAccount();
        }

        /**
         * Replaces each plain occurrence of the account id with DigitMasker.maskDigits of it, then
         * hands the result and the id to StringUtils.replaceEncoded. With no account the URL is
         * returned unmasked.
         */
        @Override
        public String composeUrl(String loadingUrl) {
            String url = super.composeUrl(loadingUrl);
            Account account = getAccount();
            if (account != null) {
                String originalAcctId = account.getAccountId();
                url = StringUtils.replaceEncoded(url.replace(originalAcctId, DigitMasker.maskDigits(originalAcctId)), originalAcctId);
            }
            return url;
        }

        @Override
        public boolean usesSso() {
            return true;
        }

        @Override
        public boolean requiresLogin() {
            return true;
        }

        /**
         * execID is appended as given, while symbol and companyName go through the encoding
         * variant, since they can hold free text.
         */
        @Override
        public StringBuilder appendParams(RestWebAppSsoParamsMgr.ParamsHolder ssoParamsHolder) throws URLComposeException {
            StringBuilder params = super.appendParams(ssoParamsHolder);
            UrlBuilder.appendParam(params, "execID", execId);
            UrlBuilder.appendParamEncoded(params, "symbol", symbol);
            UrlBuilder.appendParamEncoded(params, "companyName", companyName);
            return params;
        }

        @Override
        public Integer getContractId() {
            return contractId;
        }
    }
}
