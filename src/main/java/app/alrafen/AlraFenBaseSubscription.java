/*
 * Order subscription base that ignores order, rule and failure updates and uses submit to release
 * the activity's pending action. onSubmit posts resetPendingAction to the UI thread, which clears
 * actionStarted on the attached activity so another button press can start an action.
 * validatePrice rejects a zero price by showing an error and releasing the action the same way. A
 * successful preview finishes the screen through stateHolder.
 */
package app.alrafen;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.orders.OrderSubscription;

import control.Record;

import resources.StringResources;

public abstract class AlraFenBaseSubscription extends OrderSubscription {
    public StateBoundSubscription.FinishActivityState stateHolder;

    @Override
    public void onOrderUpdated() {
    }

    @Override
    public void onOrderRulesUpdated() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSubmit() {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                AlraFenBaseSubscription.this.resetPendingAction();
            }
        };
        runOnUiThread(task);
    }

    public boolean validatePrice(double price) {
        // Only exactly 0.0 is rejected; negative prices pass this check.
        if (price == 0.0d) {
            errorState.show(StringResources.getString(R.string.INVALID_PRICE));
            onSubmit();
            return false;
        }
        return true;
    }

    @Override
    public void onPreviewSuccess(Long orderId, Long previewId, String result) {
        this.stateHolder.finish();
    }

    @Override
    public void onPreview(Long orderId, Long previewId, boolean isInverse) {
    }

    public AlraFenBaseSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.stateHolder = new StateBoundSubscription.FinishActivityState();
    }

    /** The record of the order's contract. */
    @Override
    public Record createRecord() {
        return getRecord();
    }

    public final void resetPendingAction() {
        // The cast requires the attached activity to be an AlraFenBaseActivity; with no activity
        // attached nothing is reset.
        AlraFenBaseActivity activity = (AlraFenBaseActivity) getActivity();
        if (activity != null) {
            activity.resetAction();
        }
    }
}
