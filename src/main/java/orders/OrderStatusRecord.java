/*
 * Tracks one order through its status subscription and exposes the fields of its latest status
 * message. subscribeStatus stores a listener and opens a subscription through Control; each
 * accepted update merges in the previous fields, may switch to a new order id, refreshes the algo
 * parameters, replaces the stored message and then notifies the listener. At most one subscription
 * is held at a time because requestStatus cancels the previous one first. Most getters pass the
 * stored message straight to the field type, so before the first accepted update they receive
 * null.
 */
package orders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.contracts.SecurityType;
import app.logging.Logger;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import atws.shared.activity.orders.OrderValueSource;
import control.Control;
import utils.CommonUtils;
import utils.PrefixedLogger;
import utils.TextUtils;

public class OrderStatusRecord implements OrderValueSource {

    /**
     * The prefix includes this object's hash code, so log lines from different records can be told
     * apart.
     */
    public final Logger logger = new PrefixedLogger("OrderStatusRecord@" + hashCode());
    /**
     * Latest accepted status message, null until the first update is accepted in onItem.
     */
    public OrderMessage message;
    /**
     * Current order id; it starts as the constructor value and is replaced when an update reports
     * a different id.
     */
    public Long orderId;
    /**
     * Receiver of status events; unsubscribe sets it to null, and every subscription callback
     * checks it, so events arriving later are dropped.
     */
    public OrderRequestCallback listener;
    /**
     * Id of the open status request, null when none is open; cancelSubscription and requestStatus
     * keep it in step with Control.
     */
    public String subscriptionId;
    /**
     * Text from setText, used by getHintText only when both limit and stop are empty.
     */
    public String fallbackName;

    /**
     * Last parsed algo attributes; an update without attributes leaves the previous map in place.
     */
    public Map algoParams;

    public OrderStatusRecord(Long orderId) {
        this.orderId = orderId;
    }

    private OrderRequestCallback getListener() {
        return listener;
    }

    private OrderMessage getMessage() {
        return message;
    }

    private Long getOrderId() {
        return orderId;
    }

    private Logger getLogger() {
        return logger;
    }

    private void setMessage(OrderMessage message) {
        this.message = message;
    }

    private void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    /**
     * Runs before setMessage in onItem, so the parameters come from the incoming update, not from
     * the stored message.
     */
    private void applyMessage(OrderMessage m) {
        applyAlgoParams(m);
    }

    public Boolean isCannotCancel() {
        return AlertFieldIds.CANNOT_CANCEL.getValue(getMessage());
    }

    public String getTaxOptimizerId() {
        return AlertFieldIds.TAX_OPTIMIZER_ID.getValue(getMessage());
    }

    public String getConidex() {
        return AlertFieldIds.CONIDEX.getValue(getMessage());
    }

    public String getTifDuration() {
        return AlertFieldIds.TIF_DURATION.getValue(getMessage());
    }

    public Number getCumFill() {
        return (Number) AlertFieldIds.CUM_FILL.getValue(getMessage());
    }

    public Number getTotalCashSize() {
        return (Number) AlertFieldIds.TOTAL_CASH_SIZE.getValue(getMessage());
    }

    public String getOrderCurrency() {
        return AlertFieldIds.ORDER_CURRENCY.getValue(getMessage());
    }

    public Number getTotalSize() {
        return (Number) AlertFieldIds.TOTAL_SIZE.getValue(getMessage());
    }

    public String getDecisionMaker() {
        return AlertFieldIds.DECISION_MAKER.getValue(getMessage());
    }

    public Double getTrailingAmount() {
        return AlertFieldIds.TRAILING_AMOUNT.getValue(getMessage());
    }

    public String getDescription1() {
        return AlertFieldIds.DESCRIPTION1.getValue(getMessage());
    }

    public String getTrailingAmountUnit() {
        return AlertFieldIds.TRAILING_AMOUNT_UNIT.getValue(getMessage());
    }

    public String getDescription2() {
        return AlertFieldIds.DESCRIPTION2.getValue(getMessage());
    }

    /** The order's primary exchange. */
    public String getPrimaryCode() {
        return AlertFieldIds.PRIMARY_EXCHANGE.getValue(getMessage());
    }

    /** The exchange the order is directed to. */
    public String getSecondaryCode() {
        return AlertFieldIds.DIRECTED_EXCHANGE.getValue(getMessage());
    }

    /** The listing exchange of the order's contract. */
    public String getTertiaryCode() {
        return AlertFieldIds.LISTING_EXCHANGE.getValue(getMessage());
    }

    /** The leg ids of a combo (BAG) order, null for other orders. */
    public String getBagData() {
        return AlertFieldIds.LEG_IDS.getValue(getMessage());
    }

    /** Ready once the first status message of the order has come. */
    public boolean isDataReady() {
        return getMessage() != null;
    }

    public Double getAdjustmentFactor() {
        return AlertFieldIds.ADJUSTMENT_FACTOR.getValue(getMessage());
    }

    public String getAllocationName() {
        return AlertFieldIds.ALLOCATION_NAME.getValue(getMessage());
    }

    public String getAuxPriceText() {
        return AlertFieldIds.AUX_PRICE_TEXT.getValue(getMessage());
    }

    public String getOrderType() {
        return AlertFieldIds.ORDER_TYPE.getValue(getMessage());
    }

    public Long getRecordId() {
        return AlertFieldIds.RECORD_ID.getValue(getMessage());
    }

    /** Whether the order was confirmed (shown to and accepted by the user). */
    public boolean isDisplayed() {
        return Boolean.TRUE.equals(AlertFieldIds.DISPLAYED.getValue(getMessage()));
    }

    public String getBrokerName() {
        return AlertFieldIds.BROKER_NAME.getValue(getMessage());
    }

    public String getDisplayName() {
        return AlertFieldIds.DISPLAY_NAME.getValue(getMessage());
    }

    public Character getMarkerChar() {
        return AlertFieldIds.MARKER_CHAR.getValue(getMessage());
    }

    /**
     * Clearing the listener first means the error, done and data callbacks of this request cannot
     * reach the old listener.
     */
    public void unsubscribe() {
        listener = null;

        // Sends a status request with a null order id, true for the perm id flag and -1 as the
        // last value, replacing the current subscription.
        requestStatus(null, true, -1, new OrderSubmitCallback() {
            @Override
            public void onError(String error) {
                cancelSubscription();
                if (StringUtils.isNotEmpty(error)) {
                    getLogger().err("requestOrderStatus.unsubscribe.fail: " + error);
                }
            }

            @Override
            public void onDone() {
                cancelSubscription();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Fail on timeout on unsubscribe");
                }
            }

            @Override
            public void onData(Map warnings, Long requestId, Long parentOrderId, String errorAccountCode, String orderSource) {
                OrderRequestCallback listener = getListener();
                if (listener != null) {
                    listener.onData(warnings, requestId, parentOrderId, errorAccountCode, orderSource);
                }
            }

            @Override
            public void onItem(OrderMessage item) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(TextUtils.concat("requestOrderStatus.unsubscribe.OK: ", item));
                }
            }

            @Override
            public Long getRequestId() {
                return getOrderId();
            }
        });
        // Runs right after the request is sent, so the id just stored by requestStatus is
        // cancelled and cleared before this method returns.
        cancelSubscription();
    }

    public String getOrderKey() {
        return AlertFieldIds.ORDER_KEY.getValue(getMessage());
    }

    /**
     * Unlike setMessage, this keeps the old map when the message has no algo attributes, so
     * parameters survive updates that omit them.
     */
    public final void applyAlgoParams(OrderMessage m) {
        Map algo = parseAlgoAttributes(m);
        if (algo != null) {
            algoParams = algo;
        }
    }

    public Double getDisplay() {
        return CommonUtils.toDoubleValue(AlertFieldIds.DISPLAY.getValue(getMessage()));
    }

    public Character getWorkingIndicator() {
        return AlertFieldIds.WORKING_INDICATOR.getValue(getMessage());
    }

    public String getEndTime() {
        return AlertFieldIds.END_TIME.getValue(getMessage());
    }

    public String getExitStrategyChartDescription() {
        return AlertFieldIds.EXIT_STRATEGY_CHART_DESCRIPTION.getValue(getMessage());
    }

    public boolean isExitStrategyToolAvailable() {
        // An absent value counts as available, since the default passed here is true.
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.EXIT_STRATEGY_TOOL_AVAILABILITY.getValue(getMessage()), true);
    }

    public String getFgColor() {
        return AlertFieldIds.FG_COLOR.getValue(getMessage());
    }

    public String getEditableFields() {
        return AlertFieldIds.EDITABLE_FIELDS.getValue(getMessage());
    }

    /**
     * Builds an ordered name-to-value map from ALGO_ATTRIBUTES, or returns null when the field is
     * empty or holds no entries.
     */
    public final Map parseAlgoAttributes(OrderMessage m) {
        final String fldAlgoAttrStr = AlertFieldIds.ALGO_ATTRIBUTES.getValue(m);
        if (StringUtils.isNotEmpty(fldAlgoAttrStr)) {
            // Entries are separated by the \036 character, and within an entry the name and value
            // are separated by \035.
            String[] algoAttrs = fldAlgoAttrStr.split("\036");
            // String.split drops trailing empty strings, so a value made only of \036 characters
            // gives an empty array and the method returns null.
            if (algoAttrs.length > 0) {
                Map algoAttributes = new LinkedHashMap();
                for (String algoAttr : algoAttrs) {
                    String[] attr = algoAttr.split("\035");
                    // An entry without a \035 separator maps its name to an empty string; for
                    // example, "a\035x\036b" gives {a=x, b=""}, and a repeated name keeps its last
                    // value.
                    String value = attr.length > 1 ? attr[1] : "";
                    algoAttributes.put(attr[0], value);
                }
                return algoAttributes;
            }
        }
        return null;
    }

    /**
     * Adds the size (or cash amount for a cash order) to the cumulative fill, treating a missing
     * value as 0; a size of 100 with a fill of 40 gives 140.0.
     */
    public double getTotalQuantity() {
        Number size = getSizeOrCash();
        Number cumFill = getCumFill();

        double totalQuantity = 0.0;
        if (size != null) {
            totalQuantity += size.doubleValue();
        }
        if (cumFill != null) {
            totalQuantity += cumFill.doubleValue();
        }
        return totalQuantity;
    }

    public Number getTotalSizeOrCash() {
        // Picks the total cash size when CASH_QUANTITY is present and the total size otherwise,
        // the same rule getSizeOrCash uses for the plain size.
        return (Number) (isEditable() ? AlertFieldIds.TOTAL_CASH_SIZE : AlertFieldIds.TOTAL_SIZE).getValue(getMessage());
    }

    public Boolean getHasManualOrderTimeUi() {
        return AlertFieldIds.HAS_MANUAL_ORDER_TIME_UI.getValue(getMessage());
    }

    public boolean isEventTrading() {
        // An event-contract security type wins on its own; only otherwise is IS_EVENT_TRADING
        // read, with absence meaning false.
        if (SecurityType.isEventContract(SecurityType.fromCode(getLabel()))) {
            return true;
        }
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.IS_EVENT_TRADING.getValue(getMessage()), false);
    }

    public Boolean getNotEditable() {
        return AlertFieldIds.NOT_EDITABLE.getValue(getMessage());
    }

    public Boolean getOutsideRth() {
        return AlertFieldIds.OUTSIDE_RTH.getValue(getMessage());
    }

    public Boolean getUsePriceManagementAlgo() {
        return AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO.getValue(getMessage());
    }

    public String getLimit() {
        // getString returns the text form of the limit price, which getHintText tests for
        // emptiness.
        return AlertFieldIds.LIMIT_PRICE.getString(getMessage());
    }

    public Double getLmtPriceOffset() {
        return AlertFieldIds.LMT_PRICE_OFFSET.getValue(getMessage());
    }

    public String getListingExchange() {
        return AlertFieldIds.LISTING_EXCHANGE.getValue(getMessage());
    }

    public String getRelatedOrderId() {
        return AlertFieldIds.RELATED_ORDER_ID.getValue(getMessage());
    }

    @Override
    public String getLabel() {
        return AlertFieldIds.SECURITY_TYPE.getValue(getMessage());
    }

    public Long getManualOrderTime() {
        return AlertFieldIds.MANUAL_ORDER_TIME.getValue(getMessage());
    }

    public boolean hasMessage() {
        return message != null;
    }

    public String getMuniComplianceStr() {
        return AlertFieldIds.MUNI_COMPLIANCE_STR.getValue(getMessage());
    }

    public String getOcaGroupId() {
        OrderMessage msg = getMessage();
        // The only getter that guards against a missing message itself, returning null before the
        // first update instead of passing null on.
        return (msg == null) ? null : AlertFieldIds.OCA_GROUP_ID.getValue(msg);
    }

    @Override
    public Character getSymbol() {
        // The interface's symbol is mapped to the order side, so both this and getSide return the
        // SIDE field.
        return AlertFieldIds.SIDE.getValue(getMessage());
    }

    public Double getOffsetAmount() {
        return AlertFieldIds.OFFSET_AMOUNT.getValue(getMessage());
    }

    public Double getOffsetPercent() {
        return AlertFieldIds.OFFSET_PERCENT.getValue(getMessage());
    }

    public Character getOptionAccount() {
        return AlertFieldIds.OPTION_ACCT.getValue(getMessage());
    }

    @Override
    public String getDisplayValue() {
        // The interface's display value is the order account, the same field as account and
        // getAccountId.
        return AlertFieldIds.ACCOUNT.getValue(getMessage());
    }

    /** The account of the order. */
    public String account() {
        return AlertFieldIds.ACCOUNT.getValue(getMessage());
    }

    public Boolean isOrderActive() {
        return AlertFieldIds.ORDER_ACTIVE.getValue(getMessage());
    }

    @Override
    public Long getCountValue() {
        // The count value is the record's current order id, which can change when an update
        // reports a new id.
        return getOrderId();
    }

    public String getOrderDescription() {
        return AlertFieldIds.ORDER_DESCRIPTION.getValue(getMessage());
    }

    public String getOrderDescriptionWithContract() {
        return AlertFieldIds.ORDER_DESCRIPTION_WITH_CONTRACT.getValue(getMessage());
    }

    @Override
    public String getSubtitle() {
        return AlertFieldIds.ORDER_TYPE.getValue(getMessage());
    }

    public String getOrderJsonPayload() {
        return AlertFieldIds.ORDER_JSON_PAYLOAD.getValue(getMessage());
    }

    @Override
    public boolean isEditable() {
        // True exactly when a CASH_QUANTITY value is present; every size-or-cash choice in this
        // class follows this test.
        return AlertFieldIds.CASH_QUANTITY.getValue(getMessage()) != null;
    }

    public String getAccountId() {
        return AlertFieldIds.ACCOUNT.getValue(getMessage());
    }

    public String getAccount() {
        return getAccountId();
    }

    public Character getSide() {
        return AlertFieldIds.SIDE.getValue(getMessage());
    }

    /** The size of the order: the cash amount of a cash order, else the quantity. */
    public Number getQuantity() {
        return getSizeOrCash();
    }

    public String getLimitPrice() {
        return getLimit();
    }

    /** The highest price of a mid-price order. */
    public String getPriceCap() {
        return AlertFieldIds.PRICE_CAP.getValue(getMessage());
    }

    /** The auxiliary (stop) price. */
    public String getAuxPrice() {
        return getStop();
    }

    public Double getTrailAmount() {
        return getTrailingAmount();
    }

    public Double getTrailPercent() {
        return getOffsetPercent();
    }

    public String getTif() {
        return AlertFieldIds.TIF.getValue(getMessage());
    }

    public String getExchange() {
        return AlertFieldIds.EXCHANGE.getValue(getMessage());
    }

    public String getStatusText() {
        return AlertFieldIds.STATUS_TEXT.getValue(getMessage());
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(AlertFieldIds.LOCKED.getValue(getMessage()));
    }

    /** The status arrived and the order is neither done nor being cancelled. */
    public boolean isOpen() {
        return getMessage() != null && !atws.shared.orders.OrderStatus.doneOrCancelled(getOrdStatus());
    }

    /** The record is subscribed to the status of its order. */
    public boolean isConnected() {
        return subscriptionId != null;
    }

    /** The record is about an order (it has an order id). */
    public boolean hasOrder() {
        return orderId != null;
    }

    /** Runs the task on the main thread after the delay. */
    public static void schedule(long delayMillis, Runnable task) {
        // Builds a Handler on the Android main looper for each call, so the task runs on the UI
        // thread even when scheduled from elsewhere.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /** The order is sized in cash (CASH_QUANTITY present). */
    public boolean isCashQuantity() {
        return isEditable();
    }

    public String getOrderOrigin() {
        return AlertFieldIds.ORDER_ORIGIN.getValue(getMessage());
    }

    public String getOrdStatus() {
        return AlertFieldIds.ORDER_STATUS.getValue(getMessage());
    }

    @Override
    public String getHintText() {
        // Falls back in order: limit price, then stop price, then the text from setText; for
        // example, with no limit but a stop of 12.5 the hint is the stop text.
        String hintText = getLimit();
        if (StringUtils.isEmpty(hintText)) {
            hintText = getStop();
        }
        if (StringUtils.isEmpty(hintText)) {
            hintText = fallbackName;
        }
        return hintText;
    }

    public String getOrdStatusDescription() {
        return AlertFieldIds.ORDER_STATUS_DESCRIPTION.getValue(getMessage());
    }

    @Override
    public void setText(String text) {
        this.fallbackName = text;
    }

    public String getOrderSubtype() {
        return AlertFieldIds.ORDER_SUBTYPE.getValue(getMessage());
    }

    @Override
    public String getDefaultText() {
        return AlertFieldIds.TIF.getValue(getMessage());
    }

    public String getParentOrderId() {
        return AlertFieldIds.PARENT_ORDER_ID.getValue(getMessage());
    }

    @Override
    public Number getNumericValue() {
        Number cumFill = getCumFill();

        // With no fill yet, for example a cumulative fill of 0, the total size or cash is shown;
        // once anything has filled, the fill amount is shown instead.
        if (cumFill == null || cumFill.doubleValue() == 0)
            return getTotalSizeOrCash();

        return cumFill;
    }

    public String getPositionProtectConidex() {
        return AlertFieldIds.POSITION_PROTECT_CONIDEX.getValue(getMessage());
    }

    public String getTrailStopPrice() {
        return AlertFieldIds.TRAIL_STOP_PRICE.getValue(getMessage());
    }

    public Boolean getHidden() {
        return AlertFieldIds.HIDDEN.getValue(getMessage());
    }

    public Boolean getAllOrNone() {
        return AlertFieldIds.ALL_OR_NONE.getValue(getMessage());
    }

    public Boolean getSweepToFill() {
        return AlertFieldIds.SWEEP_TO_FILL.getValue(getMessage());
    }

    public Integer getMinQuantity() {
        return AlertFieldIds.MIN_QUANTITY.getValue(getMessage());
    }

    public String getOrderRef() {
        return AlertFieldIds.ORDER_REF.getValue(getMessage());
    }

    public String getLimitPriceText() {
        return AlertFieldIds.LIMIT_PRICE.getString(getMessage());
    }

    public Map getAlgoParams() {
        return algoParams;
    }

    public void cancelSubscription() {
        if (subscriptionId != null) {
            // Control is asked to cancel first and the id is cleared afterwards, so calling this
            // again with no open request does nothing.
            Control.getInstance().cancelRequest(subscriptionId);
            subscriptionId = null;
        }
    }

    public String getAlgoStrategy() {
        return AlertFieldIds.ALGO_STRATEGY.getValue(getMessage());
    }

    public final void requestStatus(Long orderId, boolean permId, long reqId, OrderSubmitCallback callback) {
        // Cancelling before the new request keeps at most one subscription id per record; the
        // reqId argument is passed to Control unchanged.
        cancelSubscription();
        subscriptionId = Control.getInstance().requestOrderStatus(orderId, permId, reqId, callback);
    }

    public String getAlgoStrategyParams() {
        return AlertFieldIds.ALGO_STRATEGY_PARAMS.getValue(getMessage());
    }

    public Number getSizeOrCash() {
        // A cash order reports its cash quantity and any other order reports its share size.
        return (Number) (isEditable() ? AlertFieldIds.CASH_QUANTITY : AlertFieldIds.SIZE).getValue(getMessage());
    }

    public Character getAllocationMethod() {
        return AlertFieldIds.ALLOCATION_METHOD.getValue(getMessage());
    }

    public String getSizeAndFills() {
        return AlertFieldIds.SIZE_AND_FILLS.getValue(getMessage());
    }

    public Double getAllocationPercentage() {
        return AlertFieldIds.ALLOCATION_PERCENTAGE.getValue(getMessage());
    }

    public String getStartTime() {
        return AlertFieldIds.START_TIME.getValue(getMessage());
    }

    public boolean isAllowDuplicateOpposite() {
        // An absent value allows duplicate opposite orders, since the default passed here is true.
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.ALLOW_DUPLICATE_OPPOSITE.getValue(getMessage()), true);
    }

    public String getStop() {
        return AlertFieldIds.STOP_PRICE.getValue(getMessage());
    }

    public Integer getKeyId() {
        return AlertFieldIds.KEY_ID.getValue(getMessage());
    }

    public void subscribe(OrderRequestCallback callback) {
        // Waits for the perm id and passes -1 as the timeout.
        subscribeStatus(callback, true, -1);
    }

    public String getBgColor() {
        return AlertFieldIds.BG_COLOR.getValue(getMessage());
    }

    public void subscribeStatus(OrderRequestCallback callback, final boolean awaitPermId, final long timeoutMillis) {
        // The listener is stored before the request is sent so that callbacks arriving at once
        // already find it.
        listener = callback;

        requestStatus(orderId, awaitPermId, timeoutMillis, new OrderSubmitCallback() {
            @Override
            public void onError(final String s) {
                // The subscription is cancelled even when nobody is listening, and the error is
                // logged only when a listener is present.
                cancelSubscription();
                final OrderRequestCallback l = getListener();
                if (l == null) return;

                getLogger().err("requestOrderStatus.fail: " + s);
                l.onError(s);
            }

            @Override
            public void onDone() {
                cancelSubscription();
                final OrderRequestCallback l = getListener();
                if (l == null) return;

                l.onDone();
            }

            @Override
            public void onData(Map warnings, Long requestId, Long parentOrderId, String errorAccountCode, String orderSource) {
                // Warnings are forwarded only while a listener is set.
                OrderRequestCallback listener = getListener();
                if (listener != null) {
                    listener.onData(warnings, requestId, parentOrderId, errorAccountCode, orderSource);
                }
            }

            @Override
            public void onItem(final OrderMessage item) {
                final OrderRequestCallback l = getListener();
                if (l == null) return;

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(TextUtils.concat("requestOrderStatus.OK: ", item));
                }

                // With a stored message, onlyIfNew ends up true on both branches, so every later
                // update is accepted; before the first message it stays false and the update must
                // carry a CONID.
                boolean onlyIfNew = getMessage() != null && item.isSideC();

                // merge fields of the previous message which are missing in the update
                if (getMessage() != null && !item.isSideC()) {
                    // An update of side C skips this merge and replaces the stored message as
                    // received, while any other update first takes every previous field whose tag
                    // it lacks.
                    for (PortfolioChild field : (List<PortfolioChild>) getMessage().getFields()) {
                        if (item.findField(field.getTag()) == null) {
                            item.addField(field);
                        }
                    }
                    onlyIfNew = true;
                }

                if (onlyIfNew || item.hasConidex()) {

                    Long updatedOrderId = AlertFieldIds.ORDER_ID.getValue(item);
                    // When an update reports a different id, the record follows it, and
                    // getRequestId then returns the new id for matching later responses.
                    if (updatedOrderId != null && !StringUtils.areEqual(getOrderId(), updatedOrderId)) {
                        getLogger().log("onOrderStatus: orderId changed " + getOrderId() + " -> " + updatedOrderId);
                        setOrderId(updatedOrderId);
                    }
                    applyMessage(item);
                    setMessage(item);
                    // The listener is notified only after the order id, algo parameters and
                    // message have all been updated, so it reads the new state.
                    l.onEmpty();
                }
            }

            @Override
            public Long getRequestId() {
                // Read on each call, so it reflects any order id change made in onItem.
                return getOrderId();
            }
        });
    }
}
