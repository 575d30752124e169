/*
 * Holds the state behind a trade details screen, drives the requests that fill it, and pushes each
 * result to the bound TradeDetailsActivity2 on its UI thread. onSubscribe takes one of two paths.
 * With no aggregated trade, it asks Control for trade details with a market data field set, and
 * the Trade comes back through TradeDataCallback into onTradeDataLoaded, which then opens an order
 * status subscription keyed by the trade's sequence number. With an aggregated trade, it asks the
 * "agg-trade-data" service for that trade's details. Results stay in public fields so that
 * onActivityReady can replay them when an activity binds, while requestCqe separately fetches an
 * explanation result whose progress is tracked in cqeStatus.
 */
package atws.activity.trades;

import account.Account;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.RecordUiUtils;

import app.contracts.ComboContract;
import app.contracts.ContractOpener;

import control.ContractProvider;
import control.Control;
import control.Record;

import app.http2.CqeManager;
import app.http2.CqeResult;

import java.util.HashMap;
import java.util.Map;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import orders.OrderRequestCallback;
import orders.OrderStatusRecord;

import app.attrs.SubscriptionMgr;

import app.logging.StringUtils;

import app.trades.Trade;
import app.trades.TradeListener;

import utils.FeaturesHelper;
import utils.StringCallback;

import ws.services.AggTradeDataService;
import ws.services.ServiceFactory;

/**
 * Subscription that keeps the trade details data for TradeDetailsActivity2.
 */
public class TradeDetailsSubscription extends StateBoundSubscription implements ContractProvider {

    // CQE request status
    public enum CqeStatus {
        IDLE, // CQE was not requested yet
        IN_PROGRESS, // CQE request is in progress (no reply was received yet)
        DONE, // CQE result is available
        FAILED // CQE request has failed or was skipped
    }

    /**
     * Both are fixed at construction; onSubscribe passes both to the trade details request, and
     * buildExplainParams sends execId as "exec_id".
     */
    public final String execId;
    public final String contractId;


    /**
     * Filled by onTradeDataLoaded on the non-aggregated path and cleared by attachActivity;
     * requestCqe, ensureOrderSubscribed and openInstrumentDetails all depend on it being set.
     */
    public Trade tradeData;
    public AggTradeDataService.TradeDetails aggTradeDetails;
    /**
     * Written from request callbacks and read through getCqeStatus, so it is volatile to make each
     * new status visible to other threads at once.
     */
    public volatile CqeStatus cqeStatus = CqeStatus.IDLE;
    public CqeResult cqeResult;

    /**
     * Becomes true on any order error or done event and false on an empty reply; it always travels
     * to the activity together with orderSubscription.
     */
    public boolean pending;
    public OrderStatusRecord orderSubscription;
    public Record record;
    public AggTradeDataService.AggTrade aggTradeData;

    public CqeResult getCqeResult() {
        return cqeResult;
    }

    public CqeStatus getCqeStatus() {
        return cqeStatus;
    }

    /**
     * onError and onDone both mark the order pending and refresh the UI, onEmpty clears the flag,
     * and onData is ignored, so the screen reflects only these three transitions.
     */
    public final OrderRequestCallback orderListener = new OrderRequestCallback() {
        @Override
        public void onError(String errMsg) {
            handleOrderEvent();
        }

        @Override
        public void onData(Map map, Long sequence, Long generation, String requestId, String orderStatusAnchors) {
            // ignored
        }

        @Override
        public void onEmpty() {
            pending = false;
            updateOrderUi();
        }

        @Override
        public void onDone() {
            handleOrderEvent();
        }
    };

    /**
     * Registers with SubscriptionMgr at once; onSubscribe registers again after every
     * (re)subscribe.
     */
    public TradeDetailsSubscription(final String evt, final String ct, BaseSubscription.SubscriptionKey key) {
        super(key);
        execId = evt;
        contractId = ct;
        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Both trade fields are reset after binding, so a new load must repopulate them; because
     * setAggTradeData accepts a value only while aggTradeData is null, this reset also lets a
     * fresh aggregated trade be set.
     */
    public void attachActivity(final TradeDetailsActivity2 activity) {
        super.bindActivity(activity);
        tradeData = null;
        aggTradeData = null;
    }

    /**
     * Every bind is routed through attachActivity; binding any other activity type fails the cast
     * with a ClassCastException.
     */
    @Override
    public void bindActivity(Activity activity) {
        attachActivity((TradeDetailsActivity2) activity);
    }

    /**
     * A new map is built on each call, e.g. an account with id A and this execId E give
     * {account_id=A, exec_id=E}.
     */
    public final Map<String, String> buildExplainParams(final Account account) {
        Map<String, String> params = new HashMap<>();
        params.put("account_id", account.getAccountId());
        params.put("exec_id", execId);
        return params;
    }

    /**
     * Requires a loaded record whose symbol is neither empty nor "-", plus either a route code
     * from the trade or a conid from the aggregated trade; a symbol of "-" gives false whatever
     * the trade holds.
     */
    public boolean hasTradeInstrument() {
        if (tradeData != null && tradeData.getRouteCode() != null && record != null && StringUtils.isNotEmpty(record.getSymbol()) && !"-".equals(record.getSymbol())) {
            return true;
        }
        if (aggTradeData != null && aggTradeData.getConid() != null && record != null && StringUtils.isNotEmpty(record.getSymbol()) && !"-".equals(record.getSymbol())) {
            return true;
        }
        return false;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * The aggregated trade id is preferred over the execution id; the call returns early when
     * there is no activity or neither trade is loaded.
     */
    public void openRecurringInvestment() {
        final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
        if (activity == null || (tradeData == null && aggTradeData == null)) {
            return;
        }
        RecurringInvestmentManager.getInstance().requestRecurringInvestmentId(activity, aggTradeData != null ? aggTradeData.getTradeId() : tradeData.getExecutionId(), new StringCallback() {
            @Override
            public void onResult(Object id) {
                requestInvestmentId(activity, (Integer) id);
            }

            @Override
            public void onError(String error) {
                logger().err("Recurring Investment ID request failed: " + error);
            }

            private void requestInvestmentId(final TradeDetailsActivity2 activity, final Integer id) {
                if (id == null) {
                    return;
                }
                // The fields are checked again on the UI thread because attachActivity may have
                // cleared them while the id request was in flight.
                activity.runOnUiThread(() -> {
                    if (aggTradeData != null || tradeData != null) {
                        RecurringInvestmentManager.sendWithRecurringInvestmentId(activity, id, aggTradeData != null ? aggTradeData.getAccountId() : tradeData.getAccountId());
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a bound activity or an order record; otherwise it hands both values to
     * the activity on the UI thread.
     */
    public final void showOrder(final OrderStatusRecord rec, final boolean pend) {
        final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
        if (activity == null || rec == null) {
            return;
        }
        activity.runOnUiThread(() -> activity.onOrderStatus(rec, pend));
    }

    public final void showCqe() {
        // The field is read before posting, so the runnable shows the trade as it was at call time
        // even if the field changes first.
        final Trade trade = tradeData;
        final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.showTradeDetails(trade));
        }
    }

    /** The market data fields requested for the trade's contract. */
    @Override
    public FlagSet getContractInfo() {
        // Delegates through getColumnSet to getDefaultContractInfo, so all three return a newly
        // built set with the same fields.
        return getColumnSet();
    }

    public FlagSet getColumnSet() {
        return getDefaultContractInfo();
    }

    @Override
    public FlagSet getDefaultContractInfo() {
        // The set starts from the contract details defaults; extra columns and tags are added only
        // when extended market data is enabled.
        FlagSet fieldList = new FlagSet(ContractDetailsViewModel.defaultColumns);
        if (FeaturesHelper.instance().isExtendedMarketDataEnabled()) {
            fieldList.addAll(RecordUiUtils.primaryColumnIds);
            fieldList.add(MarketDataField.tag565);
            fieldList.add(MarketDataField.tag662);
            fieldList.add(MarketDataField.tag666);
            fieldList.add(MarketDataField.tag675);
            fieldList.add(MarketDataField.tag676);
            fieldList.add(MarketDataField.tag677);
            fieldList.add(MarketDataField.tag17);
            fieldList.add(MarketDataField.tag162);
            fieldList.add(MarketDataField.tag675);
            fieldList.add(MarketDataField.tag676);
        }
        return fieldList;
    }

    /**
     * Both values are captured before posting; on the error path of the details request, details
     * may still be null when they reach the activity.
     */
    public void showAggTrade() {
        final AggTradeDataService.AggTrade trade = aggTradeData;
        final AggTradeDataService.TradeDetails details = aggTradeDetails;
        final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.showTradeData(trade, details));
        }
    }

    public final void updateOrderUi() {
        showOrder(orderSubscription, pending);
    }

    /**
     * The field must be stored first, because ensureOrderSubscribed reads the sequence number from
     * tradeData.
     */
    public void onTradeDataLoaded(final Trade tradeData) {
        this.tradeData = tradeData;
        showCqe();
        ensureOrderSubscribed();
    }

    public void openInstrumentDetails() {
        // Trade data wins over aggregated data; the call does nothing without an activity or a
        // conid, and it shows a short toast when hasTradeInstrument fails.
        BaseActivity activity = (TradeDetailsActivity2) getActivity();
        String conid = null;
        String type = null;
        String market = null;
        if (tradeData != null) {
            conid = tradeData.getRouteCode();
            type = tradeData.getOrderTypeCode();
            market = tradeData.getMarketCode();
        } else if (aggTradeData != null) {
            conid = aggTradeData.getConid();
            type = aggTradeData.getOrderType();
            market = aggTradeData.getExchange().toString();
        }
        if (activity != null && conid != null) {
            if (hasTradeInstrument()) {
                ComboContract comboContract = new ComboContract(conid);
                // OVERNIGHT trades are opened with the type passed along with the conid
                if ("OVERNIGHT".equals(type)) {
                    // The contract is rebuilt from its own conid so that the OVERNIGHT type
                    // travels with it.
                    comboContract = new ComboContract(comboContract.getConId(), type);
                }
                new ContractOpener().openByKey(new StateBoundSubscription.ProgressState(), activity, comboContract.getSpec(), market);
                // The details screen closes once the contract has been opened.
                activity.finish();
            } else {
                Toast.makeText(activity, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public OrderStatusRecord getOrderSubscription() {
        return orderSubscription;
    }

    /**
     * Replays whatever is already loaded into a newly bound activity, trade data before aggregated
     * data; order status is replayed only while Control reports a connection.
     */
    public void onActivityReady(final TradeDetailsActivity2 activity) {
        if (tradeData != null) {
            showCqe();
        } else if (aggTradeData != null) {
            showAggTrade();
        }
        if (record != null) {
            activity.onRecordChanged(record);
        }
        if (Control.getInstance().isConnectedFlag() && orderSubscription != null) {
            activity.onOrderStatus(orderSubscription, pending);
        }
    }

    /**
     * Shared by the order listener's error and done callbacks, so either event shows the order as
     * pending.
     */
    public final void handleOrderEvent() {
        pending = true;
        updateOrderUi();
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(final Record rec) {
        // The listener moves only when the record really changes; the old record is detached
        // before the field is overwritten so that it stops calling back here.
        if (record == null || !record.equals(rec)) {
            detachRecordListener();
            record = rec;
            attachRecordListener();
        }
    }

    /**
     * Runs only with a selected account and non-aggregated trade data. The status becomes
     * IN_PROGRESS before the request; success sets DONE and shows the result, while failure or a
     * skipped request sets FAILED and hides the progress dialog.
     */
    public void requestCqe(final Activity activity) {
        final Account account = Control.getInstance().getSelectedAccount();
        if (account != null && tradeData != null) {
            cqeStatus = CqeStatus.IN_PROGRESS;
            CqeManager.getCqeManager().request(activity, "explain_liquidation_trades", buildExplainParams(account), null, tradeData.getAdditionalDataJson(), new StringCallback() {
                @Override
                public void onResult(Object cqeResult) {
                    handleCqe((CqeResult) cqeResult);
                }

                @Override
                public void onError(String err) {
                    logger().err("CQE request fail: " + err);
                    cqeStatus = CqeStatus.FAILED;
                    final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> activity.hideProgressDialog());
                    }
                }

                private void handleCqe(final CqeResult cqeResult) {
                    // The qualified name is needed because the parameter hides the field of the
                    // same name.
                    TradeDetailsSubscription.this.cqeResult = cqeResult;
                    cqeStatus = CqeStatus.DONE;

                    final TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showCqeResult(activity));
                    }
                }

                private void showCqeResult(final TradeDetailsActivity2 activity) {
                    activity.showProgressDialog(cqeResult);
                }
            });
        } else {
            logger().log("CQE request skipped: " +
                    (account == null ? "account is null" : "no FIX trade data"), true);
            cqeStatus = CqeStatus.FAILED;
            final TradeDetailsActivity2 detailsActivity = (TradeDetailsActivity2) getActivity();
            if (detailsActivity != null) {
                detailsActivity.runOnUiThread(() -> detailsActivity.hideProgressDialog());
            }
        }
    }

    /**
     * Returns the status to its initial state so that callers of getCqeStatus see that no request
     * is active.
     */
    public void resetCqeStatus() {
        cqeStatus = CqeStatus.IDLE;
    }

    public final void attachRecordListener() {
        if (record != null) {
            record.subscribe(this);
        }
    }

    /**
     * Creates at most one order subscription, and only on the non-aggregated path when the trade
     * has a sequence number. The activity is shown the new record before status updates start, and
     * the field is set last.
     */
    public final void ensureOrderSubscribed() {
        if (orderSubscription == null && aggTradeData == null) {
            Long sequence = (tradeData != null) ? tradeData.getSequenceNumber() : null;
            if (sequence != null) {
                OrderStatusRecord newOrderSubscription = Control.getInstance().newOrdersCommand(sequence);
                showOrder(newOrderSubscription, pending);
                newOrderSubscription.subscribeStatus(orderListener, false, 30 * 1000L);
                orderSubscription = newOrderSubscription;
            }
        }
    }

    public final void detachRecordListener() {
        if (record != null) {
            record.unsubscribe(this);
        }
    }

    /**
     * Only the first value is kept until attachActivity clears it; when already subscribed,
     * resubscribing switches onSubscribe onto the aggregated path.
     */
    public void setAggTradeData(final AggTradeDataService.AggTrade rec) {
        if (aggTradeData == null) {
            aggTradeData = rec;
            if (isSubscribed()) {
                resubscribe();
            }
        }
    }

    @Override
    public void onActivityBound(Activity activity) {
        onActivityReady((TradeDetailsActivity2) activity);
    }

    @Override
    public void onSubscribe() {
        // Branch order: no aggregated trade means a request through Control; an aggregated trade
        // without details means a service request; otherwise nothing needs fetching.
        if (aggTradeData == null) {
            Control control = Control.getInstance();
            FlagSet fieldList = new FlagSet(TradeDetailsSubscription.fieldList);
            if (Control.getInstance().getAuthStore().isEnabled()) {
                fieldList.add(34);
            }
            if (FeaturesHelper.instance().isExtendedMarketDataEnabled()) {
                fieldList.addAll(RecordUiUtils.primaryColumnIds);
                fieldList.add(MarketDataField.tag565);
            }
            control.requestTradeDetails(execId, contractId, fieldList, new TradeDataCallback(this));
        } else if (aggTradeDetails == null) {
            // Both the error and the details callbacks refresh the screen, so the activity also
            // receives the trade when the details request fails.
            AggTradeDataService aggTradeDataService = (AggTradeDataService) ServiceFactory.getService("agg-trade-data");
            aggTradeDataService.requestTradeDetails(aggTradeData.getTradeId(), AggTradeDataService.AggTradeDetailsFields.allFields(), new AggTradeDataService.TradeDetailsListener() {
                @Override
                public void onError(String errCode, String errMsg) {
                    showAggTrade();
                }

                @Override
                public void onDetails(String tradeId, AggTradeDataService.TradeDetails aggTradesData) {
                    aggTradeDetails = aggTradesData;
                    showAggTrade();
                    ensureOrderSubscribed();

                }
            });
        } else {
            ensureOrderSubscribed();
        }
        // Registration and the record listener are reapplied on each subscribe and released in
        // onUnsubscribe.
        SubscriptionMgr.setSubscription(this);
        attachRecordListener();
    }

    @Override
    public void onUnsubscribe() {
        // Dropping the order subscription lets ensureOrderSubscribed create a fresh one on the
        // next subscribe; the trade fields are kept for replay.
        detachRecordListener();
        if (orderSubscription != null) {
            orderSubscription.unsubscribe();
            orderSubscription = null;
        }
    }

    @Override
    public void onRecordChanged(Record rec) {
        // Record updates reach the screen only while an activity is bound; otherwise they are
        // dropped here.
        TradeDetailsActivity2 activity = (TradeDetailsActivity2) getActivity();
        if (activity != null) {
            activity.onRecordChanged(rec);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "TradeDetailsSubscription";
    }

    /**
     * The subscription is held explicitly in a static class; onError only logs, so tradeData stays
     * null and the screen gets no trade.
     */
    public static class TradeDataCallback implements TradeListener {
        public final TradeDetailsSubscription subscription;

        public TradeDataCallback(final TradeDetailsSubscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void onTrade(Trade trade) {
            subscription.onTradeDataLoaded(trade);
        }

        @Override
        public void onError(String errorCode) {
            subscription.logger().err("TradeDetailsProcessor fail: " + errorCode);
        }
    }

    /**
     * Base fields for the non-aggregated trade details request; onSubscribe builds a new FlagSet
     * from it and adds its extra fields to that one.
     */
    public static final FlagSet fieldList = new FlagSet(new Integer[]{2, 5, 6, 10, 4, 13, 35, 11, 12, 7, 20, 21, 22, 28, 5, 31, 23, 38, 14, 1, 39, 40, 17, 0, 44, 46, 48, 47, 49, 50, 24, 57, 58, 18, 59, 41, 64, 9, 67});
}
