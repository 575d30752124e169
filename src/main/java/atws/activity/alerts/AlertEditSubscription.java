/*
 * Backs the alert edit screen. It forwards create, change, delete and activate requests to a
 * CreateAlertDetail delegate and turns their outcomes into short toasts, shown through a state
 * that also closes the alert screen. It fetches symbol names for alert ids through an
 * AlertsStorage network command on the selected account, posts the results back, and uses an
 * atomic flag to keep requests from overlapping. Two progress states track general loading and the
 * names refresh, and unsubscribing cancels the command and clears both states.
 */
package atws.activity.alerts;

import account.Account;

import app.alert.AlertInfo;
import app.alert.AlertOrder;
import app.alert.AlertsStorage;
import app.logging.StringUtils;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.alerts.AlertActivityView;
import atws.shared.activity.alerts.AlertDetailsView;
import atws.shared.activity.alerts.AlertSubscription;
import atws.shared.activity.alerts.AlertViewProvider;
import atws.shared.activity.alerts.CreateAlertDetail;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.PrivacyDisplayMode;

import control.Control;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import orders.OrdersCallback;

import resources.StringResources;

import utils.StringCallback;

public class AlertEditSubscription extends AlertBaseSubscription implements AlertDetailsView {

    /**
     * Finish state that, when performed against an activity, first closes the alert screen if one
     * is shown, then shows the message as a short toast, and last runs the inherited finish
     * action.
     */
    private final class AlertMessageToast extends StateBoundSubscription.FinishActivityState {
        /**
         * Each caller sets this just before start(), so the toast uses the text most recently
         * assigned.
         */
        CharSequence message;

        private AlertMessageToast() {
        }

        @Override
        public void performAction(Activity activity) {
            // The activity is cast to BaseActivity, so running this against any other activity
            // type throws ClassCastException.
            showToast((BaseActivity) activity);
        }

        void showToast(BaseActivity baseActivity) {
            // Activities that do not provide an alert view skip the close step and only get the
            // toast.
            if (baseActivity instanceof AlertViewProvider) {
                AlertActivityView alertScreen = ((AlertViewProvider) baseActivity).getAlertScreen();
                if (alertScreen != null) {
                    alertScreen.finishScreen();
                }
            }
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
            super.performAction(baseActivity);
        }
    }

    /**
     * There is one shared holder, so a message set later replaces one that has not been shown yet.
     */
    private final AlertMessageToast messageHolder = new AlertMessageToast();
    /**
     * Guards requestAlertNames. It is set on entry and reset only on failure, so after a
     * successful load later calls return without sending a request.
     */
    private final AtomicBoolean namesLoading = new AtomicBoolean(false);
    /**
     * dismissDialog starts this state, refreshAlertList and onUnsubscribe clear it, and isLoading
     * reports whether it is showing.
     */
    private final StateBoundSubscription.DefaultProgressState progress = new StateBoundSubscription.DefaultProgressState();
    /**
     * Progress for the names request. It starts when the request is sent and is cleared on result,
     * on failure or on unsubscribe.
     */
    private final StateBoundSubscription.ProgressDialogState refreshState = new StateBoundSubscription.ProgressDialogState(false);
    /**
     * Network command reused across names requests. It is null until the first request made with a
     * selected account, and null again after unsubscribe.
     */
    private AlertsStorage alertsRequest;
    /**
     * Cached names, filled either from fragment arguments in getAlerts or from resolved symbol
     * names in requestAlertNames.
     */
    private List alertNames = null;
    private final AtomicBoolean inProgress = new AtomicBoolean();

    public AlertEditSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    private void subscribeWithCallback(final AlertInfo alertInfo, final Runnable runnable) {
        // Always saves as a new alert with activation TRUE, hideAfter false and no failure
        // callback.
        saveAlert(true, alertInfo, false, Boolean.TRUE, runnable, null);
    }

    @Override
    public void confirmAlertAction(Long alertId, boolean active, boolean onResumeActivation, Runnable onSuccess, Runnable onFailure) {
        ((CreateAlertDetail) getDelegate()).setAlertActive(alertId, active, onResumeActivation, onSuccess, onFailure);
    }

    @Override
    public CreateAlertDetail createDelegate(AlertSubscription alertSubscription) {
        return new CreateAlertDetail(alertSubscription);
    }

    private String maskAccountName(String str) {
        // Privacy mode comes from the activity when one is attached, and from the stored chart
        // preference otherwise; unmaskable accounts are never masked. For example, with privacy on
        // and an ordinary id the masked text is returned, and with privacy off the id comes back
        // unchanged.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        return ((baseActivity != null ? baseActivity.isPrivacyModeActive() : ConfigStorage.ChartPreferencesHolder.isPrivacyModeEnabled()) && !Account.isUnmaskable(str)) ? PrivacyDisplayMode.MASK.getFormattedText(str).toString() : str;
    }

    @Override
    public List getAlerts() {
        // Names are read lazily from the hosting fragment's arguments. A host that is not a
        // Fragment, has no arguments or lacks the list yields null, and the lookup repeats on the
        // next call.
        if (this.alertNames == null) {
            BaseFragmentHost host = getFragmentHost();
            if (host instanceof Fragment) {
                Bundle arguments = ((Fragment) host).getArguments();
                this.alertNames = arguments != null ? arguments.getStringArrayList("atws.activity.alerts.AlertNames") : null;
            }
        }
        return this.alertNames;
    }

    @Override
    public boolean isSubmitEnabled() {
        // Returns the previous flag and sets it, so the first call after clearSelection returns
        // false and every later call returns true until clearSelection resets it.
        return inProgress.getAndSet(true);
    }

    @Override
    public void refreshAlertList() {
        // This only hides the loading progress; it sends no request.
        clearState(progress);
    }

    @Override
    public void showMessage(final String str) {
        post(new Runnable() {
            public void run() {
                // The deleted-alert text is formatted with the given name inside the posted task,
                // just before the state starts.
                messageHolder.message = StringResources.getFormattedString(R.string.ALERT_WITH_NAME_HAS_BEEN_DELETED_1, str);
                messageHolder.start();
            }
        });
    }

    @Override
    public void saveAlert(boolean creating, AlertInfo alertInfo, boolean hideAfter, Boolean activationFlag, Runnable onSuccess, Runnable onFailure) {
        ((CreateAlertDetail) getDelegate()).changeAlertWithCallbacks(creating, alertInfo, hideAfter, activationFlag, onSuccess, onFailure);
    }

    @Override
    public void deleteAlert(Long l, boolean z, Runnable runnable) {
        ((CreateAlertDetail) getDelegate()).deleteAlert(l, z, runnable);
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // A local copy lets the null check and the unsubscribe act on the same reference.
        AlertsStorage alertsStorage = alertsRequest;
        if (alertsStorage != null) {
            alertsStorage.unsubscribe();
            alertsRequest = null;
        }
        clearState(refreshState);
        clearState(progress);
    }

    public void requestAlertNames(final StringCallback stringCallback) {
        // While namesLoading is set, calls return at once and their callback is never invoked.
        if (!this.namesLoading.getAndSet(true)) {
            OrdersCallback ordersCallback = new OrdersCallback() {
                private String resolveName(Long l) {
                    AlertOrder alertOrder;
                    String str = null;
                    // Ids with no matching order, or any id once the command is gone, map to a
                    // null name, so the list keeps the length and order of the ids.
                    if (alertsRequest != null && (alertOrder = (AlertOrder) alertsRequest.getOrder(l)) != null) {
                        str = alertOrder.getSymbolName();
                    }
                    return str;
                }

                private void applyOrders(List list, final StringCallback stringCallback) {
                    // For example, ids [7, 9] where only 7 has an order with symbol name X yield
                    // ["X", null], and that list also replaces the cached names.
                    alertNames = (List) list.stream().map(l -> resolveName((Long) l)).collect(Collectors.toList());
                    stringCallback.onResult(alertNames);
                    // The command is unsubscribed but kept, so the next request reuses it.
                    if (alertsRequest != null) {
                        alertsRequest.unsubscribe();
                    }
                    clearState(refreshState);
                }

                private void failRequest(StringCallback stringCallback, String str) {
                    stringCallback.onError(str);
                    // Resetting the flag here is what allows a retry after a failure.
                    namesLoading.set(false);
                    clearState(refreshState);
                }

                @Override
                public void onError(final String str) {
                    // The error is logged at once, while the callback and the state cleanup run in
                    // the posted task.
                    getLogger().error("Alert names request failed: " + str);
                    post(new Runnable() {
                        public void run() {
                            failRequest(stringCallback, str);
                        }
                    });
                }

                @Override
                public void onOrders(final List list, boolean z) {
                    // Only calls whose flag is true deliver names; other calls are ignored and
                    // leave the request pending.
                    if (z) {
                        post(new Runnable() {
                            public void run() {
                                applyOrders(list, stringCallback);
                            }
                        });
                    }
                }
            };
            Account selectedAccount = Control.getInstance().getSelectedAccount();
            if (selectedAccount != null) {
                // The command is created once and then reused, even after applyOrders unsubscribes
                // it.
                if (this.alertsRequest == null) {
                    this.alertsRequest = Control.getInstance().newNetworkCommand();
                }
                this.alertsRequest.subscribe(selectedAccount, ordersCallback);
                this.refreshState.start();
            } else {
                // Without a selected account the request fails at once through the normal error
                // path, which logs the error, reports it and resets namesLoading.
                ordersCallback.onError("No selected account");
            }
        }
    }

    @Override
    public void notifyDataChanged() {
        // Only activities that provide an alert view are told about the change; other activities
        // are skipped.
        Activity activity = getActivity();
        if (activity instanceof AlertViewProvider) {
            AlertActivityView alertScreen = ((AlertViewProvider) activity).getAlertScreen();
            if (alertScreen != null) {
                alertScreen.notifyDataChanged();
            }
        }
    }

    @Override
    public boolean isLoading() {
        return this.progress.isShowing();
    }

    @Override
    public void setSelectedAlert(final long j, final AlertInfo alertInfo) {
        ((CreateAlertDetail) getDelegate()).deleteAlert(j, false, new Runnable() {
            public void run() {
                subscribeWithCallback(alertInfo, new Runnable() {
                    public void run() {
                        postActivatedMessage(alertInfo.getName());
                    }

                    private void postActivatedMessage(final String str) {
                        post(new Runnable() {
                            public void run() {
                                messageHolder.message = StringResources.getFormattedString(R.string.ALERT_WITH_NAME_HAS_BEEN_ACTIVATED_1, str);
                                messageHolder.start();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void clearSelection() {
        inProgress.set(false);
    }

    @Override
    public void dismissDialog() {
        this.progress.start();
    }

    @Override
    public void showConfirmation(boolean newAlert, boolean emailNote, String title, String accountId) {
        // newAlert marks a newly created alert. Otherwise the modified text is used.
        if (newAlert) {
            CharSequence message;
            Account selectedAccount = Control.getInstance().getSelectedAccount();
            // The account-specific message applies only when emailNote is false, allocation mode is
            // off, and a single non-aggregate account differs from the alert's accountId.
            if (!emailNote && !Control.getInstance().getAllocationHolder().isAllocationMode() && selectedAccount != null && !selectedAccount.isAggregate() && !StringUtils.areEqual(selectedAccount.getAccountId(), accountId)) {
                // Html.fromHtml with flags 0 parses markup in the resource string, so the toast
                // shows formatted text around the possibly masked account id.
                message = Html.fromHtml(StringResources.getFormattedString(R.string.ALERT_CREATED_FOR_ACCOUNT, maskAccountName(accountId)), 0);
            } else {
                message = StringResources.getFormattedString(R.string.ALERT_WITH_NAME_HAS_BEEN_CREATED, title);
            }
            this.messageHolder.message = message;
        } else {
            this.messageHolder.message = StringResources.getFormattedString(R.string.ALERT_WITH_NAME_HAS_BEEN_MODIFIED_1, title);
        }
        // Each branch sets the message first, so start uses the text chosen above.
        this.messageHolder.start();
    }

    @Override
    public String getSubscriptionName() {
        return "AlertEditBaseSubscription";
    }
}
