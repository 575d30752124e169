/*
 * Drives order-rules requests for the exit strategy screen on top of BaseOrderSubscriptionLogic,
 * choosing between the form's source record and a position record. The controller is positioned
 * when the source record's exchange is a position exchange, or after switchToPosition. It then
 * reads the position record from Control by the current record's key and caches it. An OrderDraft
 * set through setCallback receives records and the current activity. It must be set before
 * switchToPosition, activity resume or pause, since these dereference it. Secondary bracket rules
 * are built from either an existing order status or the current position, each as a
 * good-till-cancelled request.
 */
package app.activity.base;

import android.app.Activity;

import app.logging.StringUtils;

import atws.activity.contractdetails.ContractDetailsPositionSectionBase;
import atws.activity.orders.ExitStrategyActivity;
import atws.shared.activity.orders.BaseOrderSubscription;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.orders.AttachOrder;
import atws.shared.activity.orders.BaseOrderSubscriptionLogic;
import atws.shared.activity.orders.OrderActivityCallbacks;
import atws.shared.activity.orders.OrderFormBuilder;
import atws.shared.activity.orders.OrderSubmissionHolder;

import control.Control;
import control.ExchangeUtils;
import control.PriceRule;
import control.Record;
import control.RecordListener;

import records.OrderDraft;

import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.CommonUtils2;
import utils.NumberUtils;

public class ExitStrategyController2 extends BaseOrderSubscriptionLogic {
    public final ExitStrategyController p_host;
    /**
     * True once the controller works on the position record. It is set in the constructor from the
     * exchange and is only ever switched on afterwards.
     */
    public boolean p_positioned;
    /**
     * Guards requestPositionRules so the position request is sent at most once.
     */
    public final AtomicBoolean p_requested = new AtomicBoolean();
    /**
     * Position record looked up by contract key. getPositionRecord fills it lazily while it is
     * still null.
     */
    public Record p_cachedRecord;
    public final OrderActivityCallbacks p_orderActivity;

    public OrderDraft p_callback;

    public final BaseOrderSubscription p_baseHost;

    /**
     * Forwards record changes to the callback. Changes that arrive before setCallback are dropped.
     */
    public final RecordListener p_recordListener = new RecordListener() {
        @Override
        public void onRecordChanged(Record fromRecord) {
            if (p_callback != null) {
                p_callback.setRecord(fromRecord);
            }
        }
    };

    public ExitStrategyController2(final ExitStrategyController host, OrderFormBuilder orderFormBuilder) {
        super(orderFormBuilder);
        this.p_host = host;

        final Record record = orderFormBuilder.getSourceRecord();

        // The assignment inside the condition stores whether the exchange is a position exchange
        // and, if so, caches the position record at once.
        if (p_positioned = ExchangeUtils.isPositionExchange(record.getExchange())) {
            this.p_cachedRecord = Control.getInstance().getRecordByKey(getContractKey());
        }

        p_orderActivity = orderFormBuilder.getProvider();
        p_baseHost = host;
        // Registers the source record with the activity subscription under its id.
        getBaseActivity().registerRecord(record.getId(), record);
    }

    public void finishEditor() {
        // Ends the record listener subscription for this contract key. It then resumes the
        // strategy on the attached activity, cast to ExitStrategyActivity, when one is present.
        Control.getInstance().unsubscribeRecord(getContractKey(), p_recordListener, ExchangeUtils.SUBSCRIPTION_FLAGS);
        final Activity activity = p_orderActivity.getActivity();
        if (activity != null) {
            ((ExitStrategyActivity)activity).resumeStrategy();
        }
    }

    public void switchToPosition() {
        // Only the first switch does work: it marks the controller positioned, refreshes the
        // cached record, hands it to the callback and finishes the editor. Later calls do nothing.
        if (!p_positioned) {
            p_positioned = true;
            this.p_cachedRecord = Control.getInstance().getRecordByKey(getContractKey());
            p_callback.setRecord(p_cachedRecord);
            finishEditor();
        }
    }

    public OrderDraft getCallback() {
        return p_callback;
    }

    public void setCallback(OrderDraft callback) {
        p_callback = callback;
    }


    @Override public void resetRulesRequest() {
        // Unsubscribes the callback from the current record, the contract key subscription when
        // positioned, and the rules manager, all before the base reset.
        getCurrentRecord().unsubscribe(p_callback, true);
        if (p_positioned) {
            Control.getInstance().unsubscribe(getContractKey());
        }

        final OrderSubmissionHolder rulesManager = getRulesManager();
        if (rulesManager != null) {
            rulesManager.unsubscribe();
        }
        super.resetRulesRequest();
    }

    public void detachFromActivity() {
        // Resubscribes the callback to the current record, finishes the editor when positioned,
        // and resubscribes the rules manager with false.
        getCurrentRecord().subscribe(p_callback);

        if (p_positioned) {
            finishEditor();
        }
        OrderSubmissionHolder rr = getRulesManager();
        if (rr != null) {
            rr.subscribe(false);
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        super.onActivityResume(activity);
        p_callback.setActivity((ExitStrategyActivity) activity);
        // The callback always gets the activity first. The effective record is pushed only while
        // the host is active.
        if (p_baseHost.isActive()) {
            if (p_positioned) {
                ((ExitStrategyActivity)activity).resumeStrategy();
            }
            p_callback.setRecord(getEffectiveRecord());
        }
    }

    @Override public boolean isInitialRulesReady(OrderRulesResponse aRespone, OrderRulesType aRulesType) {
        // Always false, so through this override no response ever counts as initial rules being
        // ready.
        return false;
    }

    /**
     * For initial request.
     */
    public void requestInitialRules2() {
        // Requests initial rules for the current record and order character through
        // requestRulesIfNeeded.
        requestRulesIfNeeded(getCurrentRecord(), getOrderCharacter(), OrderRulesType.INITIAL);
    }

    @Override
    public void onRulesApplied(OrderRulesResponse respone, char orderCharacter) {
        // Applied rules are reported to the host, and the order character is not used.
        p_host.onOrderRules(respone);
    }

    @Override
    public void onActivityPause(Activity activity) {
        super.onActivityPause(activity);

        // Clears the activity from the callback so it holds none while paused.
        p_callback.setActivity(null);
    }

    public void requestSecondaryRules(OrderStatusRecord orderStatusRecord, OrderRulesResponse respone) {
        CommonUtils2.logWithFlag("requestSecondaryRules orderStatusRecord=" + orderStatusRecord, true);
        final PriceRule rule = respone.getPriceRule();
        final OrderRulesType rulesType = OrderRulesType.ATTACH_BRACKET;
        final OrderTypeToken orderType = OrderTypeToken.fromCode(orderStatusRecord.getOrderType());
        // MIDPRICE orders send their price cap in the limit price slot, and every other type sends
        // the limit price. For example, a MIDPRICE order with a cap of 10.5 passes 10.5 through
        // rule.parsePrice. The aux price fills two slots.
        final int sizeFlag = (orderType == OrderTypeToken.MIDPRICE) ? 1 : 0;
        final String orderTypeLabel = orderType.getKey();
        final Number quantity = orderStatusRecord.getQuantity();
        // Cash quantity orders put the quantity in the cash slot and null in the share slot; other
        // orders do the reverse.
        final boolean cash = orderStatusRecord.isCashQuantity();
        requestSecondaryRules(rulesType,
                OrderPresets.buildSecondaryRulesRequest(
                        rule,
                        rulesType,
                        false,
                        cash ? null : quantity,
                        cash ? quantity : null,
                        orderStatusRecord.getSide(),
                        orderTypeLabel,
                        rule.parsePrice( (sizeFlag == 0) ? orderStatusRecord.getLimitPrice() : orderStatusRecord.getPriceCap()),
                        rule.parsePrice(orderStatusRecord.getAuxPrice()),
                        rule.parsePrice(orderStatusRecord.getAuxPrice()),
                        orderStatusRecord.getTrailAmount(),
                        orderStatusRecord.getTrailPercent(),
                        TimeInForce.GTC.getCode(),
                        false,
                        orderStatusRecord.getAccount(),
                        null,
                        null,
                        null
                ));
    }

    public void requestPositionRules(OrderRulesResponse respone) {
        // Skipped for a null response, or once a position request has already been sent.
        if (respone != null && !p_requested.get()) {
            final PriceRule rule = respone.getPriceRule();
            final OrderRulesType rulesType = OrderRulesType.ATTACH_BRACKET;
            final Record record = getCurrentRecord();
            // The position size for the host's conid, made positive; a value that does not convert
            // to a number gives a quantity of 0. A position of -200 becomes 200.
            final Double q = NumberUtils.toDouble(ContractDetailsPositionSectionBase.getPositionValue(record, p_host.getConid()));
            final double quantity = (q != null) ? Math.abs(q) : 0;
            final OrderTypeToken orderType = OrderTypeToken.LIMIT;
            final String orderTypeLabel =
                    orderType.getKey();
            // The attach price preset. When it is empty the method returns without setting
            // p_requested, so a later call can try again.
            final String preset = AttachOrder.getAttachPrice(record, respone);

            if (StringUtils.isEmpty(preset)) {
                return;
            }
            CommonUtils2.logWithFlag("requestSecondaryRules for position", true);
            requestSecondaryRules(rulesType,
                    OrderPresets.buildSecondaryRulesRequest(
                            rule,
                            rulesType,
                            false,
                            quantity,
                            null,
                            null,
                            orderTypeLabel,
                            preset,
                            null,
                            null,
                            null,
                            null,
                            TimeInForce.GTC.getCode(),
                            false,
                            null,
                            null,
                            null,
                            null
                    ));
            // Marked only after the request has been built and sent.
            p_requested.set(true);
        }
    }

    /**
     * @return the position record when positioned; otherwise the source record
     */
    public Record getEffectiveRecord() {
        // Positioned controllers use the cached position record, and all others use the current
        // record.
        return p_positioned ? getPositionRecord() : getCurrentRecord();
    }


    private Record getPositionRecord() {
        // Fetched once and reused. A null lookup result is looked up again on the next call.
        if(p_cachedRecord == null){
            p_cachedRecord = Control.getInstance().getRecordByKey(getContractKey());
        }
        return p_cachedRecord;
    }

    public final String getContractKey() {
        // The current record's key serves as the contract key for the record lookups and the
        // unsubscribe calls.
        return getCurrentRecord().getKey();
    }

    public ActivitySubscription getBaseActivity() {
        return (ActivitySubscription) p_baseHost.getActivitySubscription();
    }
}
