/*
 * Runs alert activation and deletion for one alert screen, built on a single AlertSubscription.
 * The constructor binds the progress, message and finish states to that subscription.
 * setAlertActive and deleteAlert each start a progress state and send their request. In the
 * callback, showSubscription clears the progress state, and then the code either reports an error
 * through statusSubscriptions or moves on. Moving on means starting a finish or trade state,
 * calling onAlertChanged, or running the caller's runnables. Subclasses supply onAlertChanged and
 * may override isAlertEnabled.
 */
package atws.shared.activity.alerts;

import android.app.Activity;

import app.alert.ActivateAlertRequest;
import app.alert.DeleteAlertRequest;
import app.alert.OperationCallback;

import app.resources.StringIds;

import localization.ResourceStrings;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import utils.CommonUtils2;
import utils.StringConcat;

public abstract class AlertActivityHelper {

    public final AlertSubscription subscription;
    public final StateBoundSubscription.MessageDialogState statusSubscriptions;
    public final StateBoundSubscription.DefaultProgressState deleteSubscriptions;
    public final StateBoundSubscription.DefaultProgressState activateSubscriptions;
    public final StateBoundSubscription.DefaultProgressState modifySubscriptions;
    public final StateBoundSubscription.FinishActivityState tradeSubscriptions;
    public final ActivateAlertRequest createCallback;
    public final DeleteAlertRequest deleteCallback;
    public final StateBoundSubscription.ImmediateState mainSubscriptions;

    /**
     * The subscription must be non-null, because every state object is an inner-class instance
     * created on it.
     */
    public AlertActivityHelper(final AlertSubscription subscription) {
        this.subscription = subscription;
        statusSubscriptions = subscription.new MessageDialogState();
        deleteSubscriptions = subscription.new DefaultProgressState();
        activateSubscriptions = subscription.new DefaultProgressState();
        modifySubscriptions = subscription.new DefaultProgressState();
        tradeSubscriptions = subscription.new FinishActivityState();
        createCallback = new ActivateAlertRequest();
        deleteCallback = new DeleteAlertRequest();
        // mainSubscriptions is a finish state. setAlertActive starts it after a successful
        // activation made on resume.
        mainSubscriptions = subscription.new FinishActivityState();
    }

    public static ActivateAlertRequest createCallbackOf(AlertActivityHelper helper) {
        return helper.createCallback;
    }

    public static AlertSubscription subscriptionOf(AlertActivityHelper helper) {
        return helper.subscription;
    }

    public static StateBoundSubscription.ImmediateState mainSubscriptionsOf(AlertActivityHelper helper) {
        return helper.mainSubscriptions;
    }

    public static DeleteAlertRequest deleteCallbackOf(AlertActivityHelper helper) {
        return helper.deleteCallback;
    }

    public static StateBoundSubscription.FinishActivityState tradeSubscriptionsOf(AlertActivityHelper helper) {
        return helper.tradeSubscriptions;
    }

    public static StateBoundSubscription.MessageDialogState statusSubscriptionsOf(AlertActivityHelper helper) {
        return helper.statusSubscriptions;
    }

    public void runOnUi(Runnable runnable) {
        subscription.runOnUiThread(runnable);
    }

    /**
     * Same as setAlertActive, but with no failure runnable.
     */
    public void activateAlert(final Long alertId, final boolean active, final boolean onResumeActivation, final Runnable onSuccess) {
        setAlertActive(alertId, active, onResumeActivation, onSuccess, null);
    }

    /**
     * Activates or deactivates the alert, depending on active. With onResumeActivation, an error
     * shows the activation error with the subscription's finish action, and a success starts
     * mainSubscriptions. Without it, an error shows the message and runs onFailure, and a success
     * calls onAlertChanged and then onSuccess. Both runnables may be null.
     */
    public void setAlertActive(final Long alertId, final boolean active, final boolean onResumeActivation, final Runnable onSuccess, final Runnable onFailure) {
        // isAlertEnabled only decides whether the progress state is started. The request is still
        // sent, and both callbacks clear activateSubscriptions either way.
        if (isAlertEnabled()) {
            activateSubscriptions.start();
        }
        createCallback.activateAlert(alertId, active, new OperationCallback() {
            @Override
            public void onError() {
                CommonUtils2.logError(StringConcat.concat("[alertId=", alertId, ";active=", String.valueOf(active), "]failed:", createCallbackOf(AlertActivityHelper.this).getError()));
                // Clears the activation progress state before the error message is shown.
                showSubscription(activateSubscriptions);
                String statusErrorText = ResourceStrings.getString(StringIds.alertActivationError);
                if (onResumeActivation) {
                    statusSubscriptionsOf(AlertActivityHelper.this).showWithAction(statusErrorText, subscriptionOf(AlertActivityHelper.this).finishAction);
                } else {
                    showError(statusErrorText);
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(StringConcat.concat("[alertId=", alertId, "] Alert status set to active=", String.valueOf(active)));
                }
                showSubscription(activateSubscriptions);
                if (onResumeActivation) {
                    mainSubscriptionsOf(AlertActivityHelper.this).start();
                } else {
                    onAlertChanged();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }
        });
    }

    public Activity getActivity() {
        return subscription.getActivity();
    }

    /**
     * Short messages on the alert screen.
     */
    public BaseSubscription.MessageState getMessageState() {
        // Each call creates a new MessageState on the subscription; nothing is cached.
        return subscription.new MessageState();
    }

    public StateBoundSubscription getSubscription() {
        return subscription;
    }

    /**
     * Clears the given state through clearStateSync. The request callbacks use this to end their
     * progress states.
     */
    public void showSubscription(StateBoundSubscription.ActivityState sub) {
        subscription.clearStateSync(sub);
    }

    public abstract void onAlertChanged();

    /**
     * The base version always returns true. Returning false makes setAlertActive skip starting
     * activateSubscriptions.
     */
    public boolean isAlertEnabled() {
        return true;
    }

    /**
     * Starts the delete progress state and sends the delete request. On success it clears that
     * state, starts tradeSubscriptions when openTradingPage is set, and then runs onSuccess if one
     * is given. On error it logs and shows the delete error text.
     */
    public void deleteAlert(final Long alertId, final boolean openTradingPage, final Runnable onSuccess) {
        refreshDeleteState();
        deleteCallback.deleteAlert(alertId, new OperationCallback() {
            @Override
            public void onSuccess() {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(StringConcat.concat("[alertId=", alertId, "] deleted successfully"));
                }
                showSubscription(getDeleteSubscriptions());
                if (openTradingPage) {
                    tradeSubscriptionsOf(AlertActivityHelper.this).start();
                }
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onError() {
                CommonUtils2.logError(StringConcat.concat("[alertId=", alertId, "] Delete failed:", deleteCallbackOf(AlertActivityHelper.this).getError()));
                showError(StringConcat.concat("Delete failed:", deleteCallbackOf(AlertActivityHelper.this).getError()));
            }
        });
    }

    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * Returns the subscription's fragment host, not the subscription itself.
     */
    public BaseFragmentHost getAlertSubscription() {
        return subscription.getFragmentHost();
    }

    /**
     * deleteAlert calls this before it sends the request.
     */
    public void refreshDeleteState() {
        deleteSubscriptions.start();
    }

    public void showError(final String errorMessage) {
        showErrorWithAction(errorMessage, null);
    }

    /**
     * A null action shows a plain message; otherwise the message dialog carries the action.
     */
    public void showErrorWithAction(String errorMessage, Runnable onAction) {
        if (onAction == null) {
            statusSubscriptions.show(errorMessage);
        } else {
            statusSubscriptions.showWithAction(errorMessage, onAction);
        }
    }

    public StateBoundSubscription.DefaultProgressState getModifySubscriptions() {
        return modifySubscriptions;
    }

    public StateBoundSubscription.DefaultProgressState getDeleteSubscriptions() {
        return deleteSubscriptions;
    }

    public StateBoundSubscription.MessageDialogState getStatusSubscriptions() {
        return statusSubscriptions;
    }
}
