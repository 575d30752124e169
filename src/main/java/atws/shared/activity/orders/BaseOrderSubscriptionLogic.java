package atws.shared.activity.orders;

import android.app.Activity;

import app.marker.EventContractMultiExchangeParams;

import atws.activity.base.BaseFragmentHost;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import order.state.OrderPreviewCallback;
import order.state.OrderPreviewPresenter;
import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;

import org.json.JSONObject;

import orders.OrderData;
import orders.OrderItem;
import orders.OrderRulesListener;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;

import utils.PrefixedLogger2;

/**
 * Order rules and order status of an order form. The rules of the form's contract and side are
 * requested from the server ("c"); the answer is kept, published to the preview state and handed to
 * the order context. A submitted order's status is followed through the rules manager, and the
 * order itself is sent ("d") with submitOrder.
 */
public abstract class BaseOrderSubscriptionLogic {
    public final PrefixedLogger2 log = new PrefixedLogger2(getClass().getSimpleName());
    public final OrderFormBuilder formBuilder;
    public final OrderEntryLiveData previewState = new OrderEntryLiveData();
    public OrderActivityCallbacks orderContext;
    public char orderCharacter;
    public OrderRulesResponse rulesResponse;
    public OrderSubmissionHolder rulesManager;
    public Long orderId;
    /** Id of the rules request in flight, null when none is. */
    public String rulesRequestId;
    public boolean previewAfterRules;
    public BaseFragmentHost fragmentHost;
    public Activity activity;

    public BaseOrderSubscriptionLogic(OrderFormBuilder formBuilder) {
        this.formBuilder = formBuilder;
        this.orderContext = formBuilder.getProvider();
        Character side = formBuilder.getSide();
        this.orderCharacter = side != null ? side : 'B';
    }

    public static Control getControlInstance() {
        return Control.getInstance();
    }

    /** The records (quotes) the order's records are looked up in. */
    public Control getQuoteContext() {
        return getControlInstance();
    }

    public Record getCurrentRecord() {
        return formBuilder.getSourceRecord();
    }

    public Record getRecord() {
        return formBuilder.getTargetRecord();
    }

    public char getOrderCharacter() {
        return orderCharacter;
    }

    public void setOrderCharacter(char side) {
        orderCharacter = side;
    }

    public EventContractMultiExchangeParams getQuoteInfo() {
        return formBuilder.getLogger();
    }

    /** The form closes a position (the builder's enabled flag); such an order keeps its account. */
    public boolean isAdvisorAllowed() {
        return Boolean.TRUE.equals(formBuilder.getEnabled());
    }

    /** The form closes a side (the builder's editable flag); such an order keeps its account. */
    public boolean isSharedAllowed() {
        return Boolean.TRUE.equals(formBuilder.getEditable());
    }

    /** The order's origin as the builder got it. */
    public String getAccountId() {
        return formBuilder.getTooltipText();
    }

    /** The initial limit price the form opened with, null when none. */
    public Double getLimitPrice() {
        return formBuilder.getLimitValue();
    }

    public OrderActivityCallbacks getOrderContext() {
        return orderContext;
    }

    public void setOrderContext(OrderEntryView view) {
        orderContext = view;
    }

    public OrderEntryLiveData getPreviewState() {
        return previewState;
    }

    public OrderRulesResponse getRulesResponse() {
        return rulesResponse;
    }

    public OrderSubmissionHolder getRulesManager() {
        return rulesManager;
    }

    /** The status record of the followed order, null before an order id is known. */
    public OrderStatusRecord getRulesOrder() {
        return rulesManager != null ? rulesManager.getOrderHandle() : null;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void initialize(BaseFragmentHost host) {
        fragmentHost = host;
    }

    public void onActivityResume(Activity activity) {
        this.activity = activity;
        if (rulesManager != null) {
            rulesManager.subscribe(false);
        }
    }

    public void onActivityPause(Activity activity) {
        this.activity = null;
    }

    // ---- order rules

    /** The held rules serve the request type when they are initial rules answering an initial request. */
    public boolean isInitialRulesReady(OrderRulesResponse response, OrderRulesType rulesType) {
        return response != null && OrderRulesType.initial(rulesType) && OrderRulesType.initial(response.getType());
    }

    public void requestRulesIfNeeded(Record record, char side, OrderRulesType rulesType) {
        if (rulesRequestId == null && !isInitialRulesReady(rulesResponse, rulesType)) {
            requestOrderRules(record, side, rulesType, null, orderId);
        }
    }

    public void requestOrderRulesWithFlag(Record record, char side, OrderRulesType rulesType, boolean forcePreview) {
        previewAfterRules = forcePreview;
        requestOrderRules(record, side, rulesType, null, orderId);
    }

    public void requestInitialRules() {
        requestRulesIfNeeded(getCurrentRecord(), getOrderCharacter(), OrderRulesType.INITIAL);
    }

    public void requestInitialRulesType() {
        requestOrderRules(getCurrentRecord(), getOrderCharacter(), OrderRulesType.INITIAL, null, orderId);
    }

    public void requestSecondaryRules(OrderRulesType rulesType, JSONObject preset) {
        requestOrderRules(getCurrentRecord(), getOrderCharacter(), rulesType, preset, orderId);
    }

    /**
     * Sends the rules request; a request still in flight is dropped first. The answer goes to
     * postRulesResponse, a failure to reportRulesFailure, both on the UI thread.
     */
    public void requestOrderRules(final Record record, final char side, final OrderRulesType rulesType, JSONObject preset, Long forOrderId) {
        if (record == null) {
            log.error("requestOrderRules: no record");
            return;
        }
        cancelRulesRequest();
        OrderRulesParams params = new OrderRulesParams(record.getConidEx(), side, preset, null, null, forOrderId, null, null, getQuoteInfo());
        rulesRequestId = getControlInstance().requestOrderRules(params, new OrderRulesListener() {
            @Override
            public void onRules(OrderRulesResponse response) {
                rulesRequestId = null;
                // the rules fill the order form (its live data and views): on the UI thread
                BaseUIUtil.runOnUiThread(() -> postRulesResponse(response, rulesType, record.getMarketDataAvailability(), side, record));
            }

            @Override
            public void onError(String message) {
                rulesRequestId = null;
                BaseUIUtil.runOnUiThread(() -> reportRulesFailure(rulesType, message));
            }
        });
    }

    /** Drops the rules request in flight (the panels' teardown overrides add to this). */
    public void resetRulesRequest() {
        cancelRulesRequest();
    }

    /** Drops the rules request in flight, so its answer is not applied. */
    public void cancelRulesRequest() {
        if (rulesRequestId != null) {
            getControlInstance().cancelRequest(rulesRequestId);
            rulesRequestId = null;
        }
    }

    /**
     * Keeps the rules (secondary rules, such as attached orders, don't replace the order's rules),
     * publishes them and applies them to the order context.
     */
    public void postRulesResponse(final OrderRulesResponse response, OrderRulesType type, String marketDataType, final char side, Record symbolRec) {
        response.setType(type);
        if (!OrderRulesType.secondary(type)) {
            rulesResponse = response;
        }
        BaseUIUtil.runOnUiThread(() -> previewState.setRules(response));
        onOrderRulesReceived(response);
        onRulesApplied(response, side);
        if (rulesManager != null) {
            onRulesManagerReady();
        }
        onRulesRequestDone();
        if (previewAfterRules) {
            previewAfterRules = false;
            onPreviewChanged();
        }
    }

    public void reportRulesFailure(OrderRulesType type, String message) {
        log.error("order rules " + type + " failed: " + message);
        onRulesFailed();
        onRulesRequestDone();
    }

    public void onOrderRulesReceived(OrderRulesResponse response) {
        log.debug("order rules received: " + response.getType());
    }

    public void onRulesFailed() {
        BaseUIUtil.runOnUiThread(() -> previewState.setRules(null));
    }

    public void onRulesApplied(OrderRulesResponse rules, char side) {
        if (orderContext != null) {
            orderContext.applyRules(rules, side);
        }
    }

    public void onRulesRequestDone() {
        if (orderContext != null) {
            orderContext.onRulesRequestFinished();
        }
    }

    public void onPreviewChanged() {
        if (orderContext != null) {
            orderContext.refreshPreview();
        }
    }

    /** A preview answer: published to the preview state. */
    public void onPreviewResult(final OrderPreviewState result) {
        BaseUIUtil.runOnUiThread(() -> previewState.setOrder(result));
    }

    /** Shows the order's fields in the form and asks for its preview again. */
    public void refreshPreviewForOrder(final OrderDataParcelable order) {
        BaseUIUtil.runOnUiThread(() -> previewState.setParcelable(order));
        onPreviewChanged();
        sendPreviewRequest();
    }

    /**
     * Sends the preview request ("q") of the subscription's order; the answer goes to
     * onPreviewResult, a refusal or failure to the log.
     */
    public void sendPreviewRequest() {
        OrderItem item;
        try {
            item = formBuilder.getOrderSubscription().createOrderRequest();
        } catch (messages.InvalidDataException e) {
            log.error("sendPreviewRequest: " + e.getMessage());
            return;
        }
        if (item == null) {
            return;
        }
        OrderPreviewSession request = new OrderPreviewSession();
        item.serializeTo(request);
        getControlInstance().sendMessage(request, new OrderPreviewPresenter(new OrderPreviewCallback() {
            @Override
            public void showPreview(OrderPreviewState state) {
                onPreviewResult(state);
            }

            @Override
            public void onFailure(String resultText) {
                log.error("sendPreviewRequest failed: " + resultText);
            }

            @Override
            public void onSubmit(String orderId, orders.OrderFailResponse orderFailResponse) {
                log.error("sendPreviewRequest refused: " + orderId);
            }
        }));
    }

    // ---- the order and its status

    /** Sends the order; the answers (order ids, prompts, errors) go to the handler. */
    public void sendOrderCostReport(OrderItem order, OrderSubmitHandler handler) {
        localOrderId = order.getComment();
        String id = getControlInstance().submitOrder(order, handler);
        formBuilder.getOrderSubscription().addPendingId(id);
    }

    /** The local id the last order was sent with (its reply's rows carry it); null when none. */
    public String localOrderId;

    public String getLocalOrderId() {
        return localOrderId;
    }

    /**
     * Order ids of a submitted order: its status is followed unless the order is already done, and
     * the screen shows the submitted order.
     */
    public void onOrderIdsReceived(Long orderId, Long parentId, String status) {
        onOrderIdChanged(orderId, parentId, !OrderStatus.doneOrCancelled(status));
        if (orderContext != null) {
            orderContext.showOrderDialog(orderContext.getActivity(), orderId, null);
        }
    }

    public void onOrderIdChanged(Long orderId, Long parentId, boolean subscribe) {
        subscribeOrderStatus(orderId, subscribe);
    }

    public void subscribeOrderStatus(Long orderId, boolean subscribe) {
        this.orderId = orderId;
        initRulesManager(orderId, subscribe);
    }

    /** Follows the status of the order with the id; a manager of an earlier order is dropped. */
    public void initRulesManager(Long orderId, boolean subscribe) {
        this.orderId = orderId;
        if (rulesManager != null) {
            rulesManager.unsubscribe();
        }
        rulesManager = new OrderSubmissionHolder(formBuilder.getMyInterface(), orderId, this::onRulesUpdate);
        if (subscribe) {
            rulesManager.subscribe(false);
        }
        if (rulesResponse != null) {
            onRulesManagerReady();
        }
    }

    public void onRulesManagerReady() {
        final OrderData order = rulesManager.createOrder(rulesResponse);
        BaseUIUtil.runOnUiThread(() -> previewState.setEvent(order));
    }

    /** The followed order's status changed. */
    public void onRulesUpdate(OrderSubmissionHolder.ChangeTracker tracker) {
        onPreviewChanged();
    }
}
