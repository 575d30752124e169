/*
 * Sets up the subscription behind the full-screen chart activity. When a child subscription is
 * created, the key's subscription id is used to find the chart subscription of the
 * contract-details screen the chart came from, and its chart model, orders model and saved state
 * are reused where possible; otherwise a new chart model and an orders model built from the key's
 * combo string are made. attachActivity binds the activity and hooks the orders model to a table
 * listener, and TvOffConfirmation routes the TV-off dialog's answers back to the activity.
 * ChartKey carries the id, the TV-mode flag and the combo string.
 */
package atws.chart;

import app.contracts.ComboContract;
import app.base3.JaltaVioTableModel;
import lists.FieldListFactory;
import app.impact.icons.MarketDataField;
import resources.StringResources;
import app.logging.StringUtils;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.app.R;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartView;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;

import contractdetails.section.ChartSectionSubscription;

import control.Record;

import jaltavio.OrdersTableRow;

import java.util.ArrayList;
import java.util.List;

import orders.OrdersStatusFilter;

import app.attrs.SubscriptionMgr;

import utils.CommonUtils2;

/**
 * Activity subscription for the full screen chart activity.
 */
public class FullScreenChartSubscription extends ActivityChartHelper {

    /**
     * Market-data fields requested by each orders model built in createOrdersModel.
     */
    public static final List ORDER_FIELDS = FieldListFactory.of(MarketDataField.BID, MarketDataField.ASK, MarketDataField.LAST_PRICE, MarketDataField.LAST_SIZE, MarketDataField.VOLUME, MarketDataField.ORDER_SIDE, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.CHANGE_PRICE);

    /**
     * Replaced on each createChildSubscription call; attachActivity and getActiveChartSubscription
     * read it, so it must be set before an activity binds.
     */
    public ChartSubscription chartSubscription;
    public final TvOffConfirmation tvOffDialog = new TvOffConfirmation();

    /**
     * TV-mode flag read from the key; selects the ChartView mode in createSubscription.
     */
    public final boolean tradingView;

    public FullScreenChartSubscription(Record record, ChartKey chartKey) {
        super(chartKey);
        tradingView = ChartKey.tradingViewModeOf(chartKey);
        // chartSubscription must already hold a subscription here or this call throws; it is
        // seeded with the record's key and the record itself.
        chartSubscription.setSymbol(record.key(), record);
        SubscriptionMgr.setSubscription(this);
    }

    @Override
    public void onBindActivity(Activity activity) {
        // Only a FullScreenChartActivity can bind; any other activity fails the cast.
        attachActivity((FullScreenChartActivity) activity);
    }

    @Override
    public Subscription createSubscription() {
        return new ChartSubscription(this, true, tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
    }

    @Override
    public Subscription createChildSubscription(BaseSubscription.SubscriptionKey key) {
        // The source chart subscription is looked up once and feeds all three reuse decisions; a
        // null source means a fresh chart model, an orders model built from the key, and no saved
        // state.
        ChartKey chartKey = (ChartKey) key;
        ChartSubscription contractChartSubscription = findContractChartSubscription(chartKey);
        final ChartDebug chartModel = getOrCreateChartModel(chartKey, contractChartSubscription);
        final OrdersTableRow ordersModel = getOrCreateOrdersModel(contractChartSubscription, chartKey);
        final Bundle bundle = getSavedStateBundle(contractChartSubscription);
        chartSubscription = new ChartSubscription(this, true, chartModel);
        if (ordersModel != null) {
            chartSubscription.setOrdersModel(ordersModel);
        } else {
            // A missing orders model is not fatal: the chart still works but shows no pending
            // orders.
            logger().warn("createChildSubscription: ordersModel is 'null'. Chart will not show pending orders.");
        }
        if (bundle != null) {
            chartSubscription.setSavedState(bundle);
        }
        return chartSubscription;
    }

    public ChartSubscription getActiveChartSubscription() {
        return chartSubscription;
    }

    public final OrdersTableRow createOrdersModel(ComboContract combo) {
        // Anonymous subclass fixes the tag and empty messages and widens the supported list.
        OrdersTableRow ordersModel = new OrdersTableRow(combo, ORDER_FIELDS) {
            @Override
            public String getTag() {
                return "FullScreenChartSubscription.OrdersModel";
            }

            @Override
            public String getEmptyMessage() {
                return StringResources.getString(R.string.NO_ORDERS);
            }

            @Override
            public List getSupportedOrderTypes() {
                // The inherited list is copied before SUPPORTED_STATUSES is appended, so the list
                // returned by super is not modified.
                List statuses = new ArrayList(super.getSupportedOrderTypes());
                statuses.addAll(OrdersTableRow.SUPPORTED_STATUSES);
                return statuses;
            }

            @Override
            public String getEmptyMessage2() {
                return "fs";
            }
        };
        ((JaltaVioTableModel) ordersModel.getSubscription()).setStatusFilter(OrdersStatusFilter.ALL); // show all orders
        ((JaltaVioTableModel) ordersModel.getSubscription()).setShowAllOrders(true);
        return ordersModel;
    }

    public ActivityChartHelper asChartHelper() {
        return this;
    }

    public final ChartDebug getOrCreateChartModel(ChartKey chartKey, ChartSubscription contractChartSubscription) {
        ChartDebug chartModel = null;
        // In TV mode the source's model is never reused and a new tradingView model is always
        // built; otherwise a null model from the source also falls through to a new chartTrader
        // model.
        if (contractChartSubscription != null && !ChartKey.tradingViewModeOf(chartKey)) {
            chartModel = contractChartSubscription.getChartModelObject();
        }
        if (chartModel == null) {
            final ChartView.Mode mode = ChartKey.tradingViewModeOf(chartKey) ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader;
            chartModel = new ChartDebug(mode, true);
        }
        return chartModel;
    }

    public final OrdersTableRow getOrCreateOrdersModel(ChartSubscription contractChartSubscription, ChartKey subKey) {
        OrdersTableRow ordersModel = null;
        if (contractChartSubscription != null) {
            ordersModel = contractChartSubscription.getOrdersModel();
        }
        if (ordersModel == null) {
            // Reuse from the source comes first. Then an empty combo string logs and returns null,
            // a string whose ComboContract is not valid also returns null, and only a valid combo
            // gets a new model.
            if (StringUtils.isEmpty(ChartKey.comboConidExOf(subKey))) {
                logger().warn("getOrCreateOrdersModel: ConidEx is 'null'.");
            } else {
                final ComboContract combo = new ComboContract(ChartKey.comboConidExOf(subKey));
                if (!combo.isValid()) {
                    logger().warn("getOrCreateOrdersModel: ConidEx is invalid.");
                } else {
                    ordersModel = createOrdersModel(combo);
                }
            }
        }
        return ordersModel;
    }

    public final Bundle getSavedStateBundle(ChartSubscription contractChartSubscription) {
        // Null when there is no source; createChildSubscription then skips setSavedState.
        return contractChartSubscription != null ? contractChartSubscription.getSavedState() : null;
    }

    public void attachActivity(FullScreenChartActivity activity) {
        // The base bind runs first so getActivity returns this activity when the table listener is
        // built.
        super.onBindActivity(activity);
        BaseTableModel ordersModel = chartSubscription.getOrdersModel();
        if (ordersModel != null) {
            // A new BoundTableView tied to the current activity is created on every bind.
            ordersModel.setListener(new BoundTableView(getActivity(), null, -1));
        }
    }

    @Override
    public String getLogTag() {
        return "FullScreenChartSubscription";
    }

    public void showTvOffConfirmation() {
        // The dialog's button answers are handled in TvOffConfirmation.
        tvOffDialog.showConfirmation();
    }

    /**
     * Finds the chart subscription of the contract details screen the chart was opened from.
     */
    public final ChartSubscription findContractChartSubscription(ChartKey chartKey) {
        // -1 marks a chart not opened from a contract-details screen, so nothing is reused.
        int subscriptionId = ChartKey.subscriptionIdOf(chartKey);
        if (subscriptionId == -1) {
            return null;
        }
        // First lookup is by id; if it finds nothing, the chart section of the contract-details
        // activity is searched.
        ChartSubscription contractChartSubscription = ContractDetailsSubscription.findByConid(subscriptionId);
        if (contractChartSubscription != null) {
            return contractChartSubscription;
        }
        BaseSubscription.SubscriptionKey parentKey = new BaseSubscription.SubscriptionKey(ContractDetailsActivity4.class.getName(), subscriptionId);
        // The section key name is the section fragment's class name, an underscore, and the key's
        // combo string, e.g. combo string "c" gives "<fragment class name>_c", nested under a
        // parent key built from the activity class name and the same id.
        String sectionKeyName = ContractDetails4ChartSectionFragment.class.getName() + "_" + ChartKey.comboConidExOf(chartKey);
        BaseSubscription subscription = SubscriptionMgr.getSubscription(new BaseSubscription.SubscriptionKey(sectionKeyName, parentKey, subscriptionId));
        // Anything other than a ChartSectionSubscription, including null, yields null.
        if (subscription instanceof ChartSectionSubscription) {
            return ((ChartSectionSubscription) subscription).getChartSubscription();
        }
        return null;
    }

    public final class TvOffConfirmation extends StateBoundSubscription.ButtonDialogState {

        public TvOffConfirmation() {
            // Positive button is I_AM_SURE and negative is GO_BACK.
            super(R.string.I_AM_SURE, R.string.GO_BACK, Integer.MAX_VALUE);
        }

        @Override
        public void onPositive() {
            CommonUtils2.logDebug("ConfirmTvOff confirmed");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.getActivity();
            if (activity != null) {
                activity.closeChart();
            }
        }

        @Override
        public void onNegative() {
            CommonUtils2.logDebug("ConfirmTvOff cancelled");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.getActivity();
            if (activity != null) {
                activity.cancelCrosshair();
            }
        }

        @Override
        public void onNeutral() {
            CommonUtils2.logDebug("ConfirmTvOff discarded");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.getActivity();
            if (activity != null) {
                activity.cancelCrosshair();
            }
        }

        public void showConfirmation() {
            // Shown with the localized TV-off confirmation text.
            show(StringResources.getString(R.string.TV_CHART_OFF_CONFIRM));
        }
    }

    /**
     * Key for a full-screen chart: copies the full-quote key and adds three values, read only
     * through the static accessors below.
     */
    public static final class ChartKey extends BaseSubscription.SubscriptionKey {
        public final int conidEx;
        public final boolean conid;
        public final String tradingView;

        public ChartKey(BaseSubscription.SubscriptionKey fullQuoteKey, int conidEx, boolean conid, String tradingView) {
            super(fullQuoteKey);
            this.conidEx = conidEx;
            this.conid = conid;
            this.tradingView = tradingView;
        }

        /**
         * comboConidExOf returns the string field tradingView, subscriptionIdOf the int conidEx,
         * and tradingViewModeOf the boolean conid; callers building a key must pass values in
         * these pairings.
         */
        public static String comboConidExOf(ChartKey chartKey) {
            return chartKey.tradingView;
        }

        public static int subscriptionIdOf(ChartKey chartKey) {
            return chartKey.conidEx;
        }

        public static boolean tradingViewModeOf(ChartKey chartKey) {
            return chartKey.conid;
        }
    }
}
