/*
 * Abstract base for book trader subscriptions that builds one AlraFenCancelController with itself
 * as its first two arguments and answers the host interface by forwarding to it. subscribe shows
 * the controller's table model and registers this subscription with SubscriptionMgr, and
 * unsubscribe hides the model. Activity and fragment binds compare the current dark-theme setting
 * with lastNetworkState and invalidate the UI on the first bind or when the setting has changed.
 * Order rules are read through the model's logic, and a null result means a refresh is pending.
 */
package app.alrafen;

import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.content.Context;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.alrafen.AlraFenCancelController;
import atws.shared.activity.alrafen.AlraFenHost;
import atws.shared.activity.alrafen.AlraFenTableModel;
import atws.shared.util.ThemeUtils;

import orders.OrderRulesResponse;

/**
 * Base for book trader subscriptions. It hands the table model, menu, cancel dialog, toolbar and
 * snapshot timestamp to one AlraFenCancelController.
 */
public abstract class AlraFenSubscription extends StateBoundSubscription implements AlraFenHost {

    /**
     * Holds the dark-theme result from the last bind; it is null until the first bind, so that
     * bind always invalidates the UI.
     */
    public Boolean lastNetworkState = null;
    public final AlraFenCancelController alraFen;

    public AlraFenSubscription(BaseSubscription.SubscriptionKey key, String base) {
        super(key);
        alraFen = new AlraFenCancelController(
                this,
                this, base);
    }

    @Override
    public AlraFenTableModel getTableModel() {
        return alraFen.getAlraFenModel();
    }

    @Override
    public WindowFlagProgressState getMenu() {
        return alraFen.getHeaderHelper();
    }

    @Override
    public AlraFenCancelController.CancelOrdersDialog getCancelDialog() {
        return alraFen.getCancelDialog();
    }

    @Override
    public Runnable getNoOp() {
        return finishAction;
    }

    @Override
    public MessageDialogState getToolbar() {
        return alraFen.getToolbar();
    }

    @Override
    public StateBoundSubscription getBaseActivity() {
        return this;
    }

    @Override
    public void onActivityBind(Activity activity) {
        // The cast requires a BaseActivity, otherwise a ClassCastException is thrown.
        handleActivityStarted((BaseActivity)activity);
    }

    @Override
    public void onFragmentBind(BaseFragmentHost host) {
        super.onFragmentBind(host);
        Context context = host.getFragment4().getContext();
        // Without a context the theme check is skipped and lastNetworkState keeps its old value.
        if (context != null) {
            // refresh the UI only when the dark theme setting differs from the last bind
            boolean nightMode = ThemeUtils.isDarkTheme(context);
            final Boolean state = lastNetworkState;
            // Example: the stored value is false and dark theme is now on, so the UI is
            // invalidated and true is stored; a later bind that is still dark does nothing.
            if (state == null || nightMode != state) {
                invalidateUi();
                lastNetworkState = nightMode;
            }
        }
    }

    @Override
    public void subscribe() {
        logger().log(".onSubscribe", true);
        alraFen.getAlraFenModel().onShow();
        SubscriptionMgr.setSubscription(this);
    }

    @Override
    public void unsubscribe() {
        logger().log(".onUnsubscribe", true);
        alraFen.getAlraFenModel().onHide();
    }

    public void requestRefresh() {
        alraFen.getAlraFenModel().cancelResubscribe();
    }

    public OrderRulesResponse getOrderRules() {
        return alraFen.getAlraFenModel().getLogic().getOrderRules();
    }

    public void handleActivityStarted(BaseActivity activity) {
        // This calls the superclass onActivityBind, not this class's override, so it does not loop
        // back into handleActivityStarted.
        super.onActivityBind(activity);
        // A null activity is still passed to the superclass, but the theme check is skipped.
        if (activity != null) {
            boolean nightMode = ThemeUtils.isDarkTheme(activity);
            final Boolean state = lastNetworkState;
            if (state == null || nightMode != state) {
                invalidateUi();
                lastNetworkState = nightMode;
            }
        }
    }

    /** Drops the row selection of the table: no row stays marked. */
    public void clearSelection() {
        getTableModel().setSelection(new int[0]);
    }

    /** A refresh waits as long as the order rules have not arrived. */
    public boolean isRefreshPending() {
        return getOrderRules() == null;
    }

    public  void clearPending() {
        alraFen.getAlraFenModel().refreshOrderRules();
    }

    @Override
    public long getSnapshotTime() {
        // The snapshot time is kept in the controller, not in this subscription.
        return alraFen.getTimestamp();
    }

    @Override
    public void setTimestamp(long timestamp) {
        alraFen.setTimestamp(timestamp);
    }
}
