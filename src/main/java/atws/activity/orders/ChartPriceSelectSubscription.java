/*
 * Links a price-select chart to an orders table model for one contract record. The constructor
 * gives the chart its key and record and, when ChartDebug allows orders for that record, builds an
 * orders model and hands it to the chart. Binding an activity or fragment pauses the model,
 * subscribing resumes it with an account, and unsubscribing or changing the account stops it.
 * Child subscriptions are price-select charts that may take their saved state from a subscription
 * found by a request id.
 */
package atws.activity.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartView;

import control.Control;
import control.Record;

import app.logging.StringUtils;

import jaltavio.OrdersTableRow;

import app.base3.JaltaVioTableModel;

import java.util.ArrayList;
import java.util.List;

public class ChartPriceSelectSubscription extends ActivityChartHelper {

    /**
     * Shared starting rows; each model receives its own ArrayList copy, so edits to a model's rows
     * never reach this list.
     */
    public static final List initialRows = new ArrayList();
    /**
     * Stays null until setLinkedAccount sets it or resumeModel fills it with the control's
     * selected account.
     */
    public Account linkedAccount;
    public boolean filtered;
    public final OrdersTableRow jaltaVioModel;

    public ChartPriceSelectSubscription(Record rec, BaseSubscription.SubscriptionKey params) {
        super(params);
        ChartSubscription chartSubscription = getChartSubscription();
        chartSubscription.setKeyAndData(rec.conidExchange(), rec);

        // When orders cannot be shown, jaltaVioModel stays null and the pause, resume and stop
        // helpers do nothing.
        if (ChartDebug.canShowOrders(rec)) {
            // The anonymous subclass supplies its own tag, a widened list of supported order types
            // and a fixed secondary empty message.
            jaltaVioModel = new OrdersTableRow(rec.conidEx(), new ArrayList(initialRows)) {
                @Override public String getTag() {
                    return "ChartPriceSelectSubscription.ContractJaltaVioTableModel";
                }
                @Override public List getSupportedOrderTypes() {
                    // Works on a copy so the list returned by the superclass is not changed when
                    // the statuses are appended.
                    List amendedStates = new ArrayList(super.getSupportedOrderTypes());
                    amendedStates.addAll(OrdersTableRow.SUPPORTED_STATUSES);
                    return amendedStates;
                }
                @Override public String getEmptyMessage2() {
                    return "ps";
                }
            };
            ((JaltaVioTableModel) jaltaVioModel.getSubscription()).setShowAllOrders(false);
            // Showing all orders is switched off just before the model is given to the chart.
            chartSubscription.setOrdersModel(jaltaVioModel);
        } else {
            jaltaVioModel = null;
        }
    }

    @Override public Subscription createSubscription() {
        return null;
    }

    @Override public Subscription createChildSubscription(BaseSubscription.SubscriptionKey params) {
        // The key must be a PriceSelectParams; any other key type fails the cast. A request id of
        // -1 means no saved state is looked up.
        int requestId = PriceSelectParams.getRequestId((PriceSelectParams) params);

        Bundle saveState = null;
        if (requestId != -1) {
            ChartSubscription subscription = ContractDetailsSubscription.findByConid(requestId);
            if (subscription != null) {
                saveState = subscription.getSavedState();
            }
        }

        // A new price-select chart is always returned; saved state is applied only when a
        // subscription was found and returned a non-null bundle.
        ChartSubscription res = new ChartSubscription(this, true, ChartView.Mode.priceSelect);
        if (saveState != null) {
            res.setSavedState(saveState);
        }
        return res;
    }

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription) getSubscription();
    }

    @Override public String getSubscriptionName() {
        return "ChartPriceSelectSubscription";
    }

    /**
     * The model is paused after binding, so it does not refresh from binding alone; onSubscribe is
     * what resumes it.
     */
    public void attachActivity(BaseActivity baseActivity) {
        super.bindActivity(baseActivity);
        pauseModel();
    }

    /**
     * The activity must be a BaseActivity or the cast throws.
     */
    @Override public void bindActivity(Activity activity) {
        attachActivity((BaseActivity) activity);
    }

    @Override public void bindFragment(BaseFragmentHost baseFragment) {
        super.bindFragment(baseFragment);
        pauseModel();
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * The model is resumed before the base subscribe logic runs.
     */
    @Override public void onSubscribe() {
        resumeModel();
        super.onSubscribe();
    }

    public void setLinkedAccount(Account account) {
        // Nothing happens for an equal account. Otherwise the model is stopped, the account is
        // swapped and the model is resumed. For example, a change from account A to account B
        // hides the model and then applies B.
        if (!StringUtils.objectsEqual(linkedAccount, account)) {
            stopModel();
            linkedAccount = account;
            resumeModel();
        }
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * The base unsubscribe runs first, then the model is hidden if a refresh is pending.
     */
    @Override public void onUnsubscribe() {
        super.onUnsubscribe();
        stopModel();
    }

    /**
     * Pausing calls stopRefresh without any pending check, whereas stopModel only calls onHide
     * when a refresh is pending.
     */
    private void pauseModel() {
        if (jaltaVioModel != null) {
            jaltaVioModel.stopRefresh();
        }
    }

    private void resumeModel() {
        // The isRefreshPending check keeps an already running model from being started twice.
        if (jaltaVioModel != null && !jaltaVioModel.isRefreshPending()) {
            // Falls back to the selected account only once; after that the stored account is
            // reused until it is changed.
            if (linkedAccount == null) {
                linkedAccount = Control.getInstance().getSelectedAccount();
            }
            jaltaVioModel.applyAccount(linkedAccount);
        }
    }

    private void stopModel() {
        if (jaltaVioModel != null && jaltaVioModel.isRefreshPending()) {
            jaltaVioModel.onHide();
        }
    }

    /**
     * Subscription key that carries the chart request id read by createChildSubscription.
     */
    public static final class PriceSelectParams extends BaseSubscription.SubscriptionKey {

        public final int requestId;

        public PriceSelectParams(BaseSubscription.SubscriptionKey params, int id) {
            super(params);
            requestId = id;
        }

        public static int getRequestId(PriceSelectParams params) {
            return params.requestId;
        }
    }
}
