/*
 * Builds outgoing client messages for orders in two ways. fromRequestData adds fields straight
 * into a type "c" message from OrderRulesParams, in a fixed sequence starting with a new id and
 * the main contract. The long constructor and createAttached instead keep an order's values in
 * members of a type "d" message; nothing is written until writeOrderFields copies them, then each
 * child order's values, into a target message. Child orders must be added with addChildOrder, and
 * optional values set through the setters, before writeOrderFields runs.
 */
package orders;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.impact.icons.FlagSet;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import app.marker.EventContractMultiExchangeParams;
import app.xml.tags.AlertFieldIds;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * Client request message of type "c", built from OrderRulesParams; or, built from the order's
 * fields, an order to submit (type "d", see Control.submitOrder), with its attached child orders.
 */
public class OrderRequest extends FixMessage {

    public String account;
    public String conidExchange;
    public Character side;
    public Double quantity;
    public Double cashQuantity;
    public Character quantityType;
    public String orderType;
    public Double limitPrice;
    public Double auxPrice;
    public Double trailingAmount;
    public Double trailingPercent;
    public Double trailingStopPrice;
    public String timeInForce;
    public String startTime;
    public String endTime;
    public Long orderId;
    public Boolean outsideRth;
    public Character trailingUnit;
    public String ocaGroup;
    public String parentOrderId;
    public Boolean alerted;
    public Double displaySize;
    public String goodTillDate;
    public String goodAfterTime;
    public Boolean hidden;
    public boolean allOrNone;
    public String allocation;
    /**
     * Sent under LOCAL_ORDER_ID; createAttached sets it, while the long constructor leaves it
     * null.
     */
    public String clientOrderId;
    public Boolean sweepToFill;
    public Long minQuantity;
    public String algoStrategy;
    public String algoParams;
    public String orderSource;
    public String orderRef;
    public boolean createOcaLinkedOrders;
    public String conditionsJson;
    public String exchange;
    /**
     * Written after this order's own fields, in the order added, with each child's own children
     * following it.
     */
    public final List<OrderRequest> childOrders = new ArrayList<>();

    public OrderRequest() {
        // This form is the rules request built by fromRequestData, which adds fields with addField
        // rather than filling the members below.
        super("c");
    }

    /**
     * An order to submit. The arguments are in the order of OrderItem's constructor; the slots
     * that OrderItem sends as start/end time, parent order id and the alerted flag keep those roles.
     */
    public OrderRequest(String account, String conidExchange, Character side, Double quantity, Double cashQuantity, String orderType,
                        Double limitPrice, Double auxPrice, Double trailingAmount, Double trailingPercent, Double trailingStopPrice,
                        String timeInForce, String startTime, String endTime, Long orderId, Boolean outsideRth, Character trailingUnit,
                        String ocaGroup, String parentOrderId, Boolean alerted, Double displaySize, String goodTillDate,
                        String goodAfterTime, Boolean hidden, boolean allOrNone, String allocation) {
        // Only stores the values; quantityType, clientOrderId and the setter-backed members stay
        // unset here.
        super("d");
        this.account = account;
        this.conidExchange = conidExchange;
        this.side = side;
        this.quantity = quantity;
        this.cashQuantity = cashQuantity;
        this.orderType = orderType;
        this.limitPrice = limitPrice;
        this.auxPrice = auxPrice;
        this.trailingAmount = trailingAmount;
        this.trailingPercent = trailingPercent;
        this.trailingStopPrice = trailingStopPrice;
        this.timeInForce = timeInForce;
        this.startTime = startTime;
        this.endTime = endTime;
        this.orderId = orderId;
        this.outsideRth = outsideRth;
        this.trailingUnit = trailingUnit;
        this.ocaGroup = ocaGroup;
        this.parentOrderId = parentOrderId;
        this.alerted = alerted;
        this.displaySize = displaySize;
        this.goodTillDate = goodTillDate;
        this.goodAfterTime = goodAfterTime;
        this.hidden = hidden;
        this.allOrNone = allOrNone;
        this.allocation = allocation;
    }

    /**
     * An order attached to a parent (an exit order): a new order with its own client order id,
     * sized like the parent. A Double.MAX_VALUE price counts as absent, as in OrderItem.createOrder.
     */
    public static OrderRequest createAttached(String account, String conidExchange, Double quantity, Double cashQuantity,
                                              Character quantityType, String ocaGroup, OrderTypeToken orderType, char side,
                                              double limitPrice, double stopPrice, String clientOrderId, String parentId,
                                              String timeInForce, Boolean alerted, Boolean outsideRth, String goodAfterTime,
                                              Boolean hidden, boolean allOrNone, String allocation) {
        // The limit price is kept only for tokens OrderItem.isBuyToken accepts and the stop price
        // only for isSellToken ones; Double.MAX_VALUE or the other kind of token leaves it null.
        // Trailing values, start and end time, order id, trailing unit, display size and good-till
        // date are null for an attached order.
        OrderRequest request = new OrderRequest(account, conidExchange, side, quantity, cashQuantity, orderType.getCode(),
                limitPrice != Double.MAX_VALUE && OrderItem.isBuyToken(orderType) ? limitPrice : null,
                stopPrice != Double.MAX_VALUE && OrderItem.isSellToken(orderType) ? stopPrice : null,
                null, null, null, timeInForce, null, null, null, outsideRth, null, ocaGroup, parentId, alerted, null, null,
                goodAfterTime, hidden, allOrNone, allocation);
        // quantityType and clientOrderId are not constructor arguments, so they are set
        // afterwards.
        request.quantityType = quantityType;
        request.clientOrderId = clientOrderId;
        return request;
    }

    public String account() { return account; }

    public String conidExchange() { return conidExchange; }

    public Character side() { return side; }

    public Double size() { return quantity; }

    public Double cashQuantity() { return cashQuantity; }

    public Character quantityType() { return quantityType; }

    public Long orderId() { return orderId; }

    public String clientOrderId() { return clientOrderId; }

    public Boolean hidden() { return hidden; }

    public String goodAfterTime() { return goodAfterTime; }

    public boolean isAllOrNone() { return allOrNone; }

    public String allocation() { return allocation; }

    public Boolean sweepToFill() { return sweepToFill; }

    public Long minQuantity() { return minQuantity; }

    /** Exit orders sent as their own OCA group rather than attached to this order. */
    public boolean isOcaLinked() { return createOcaLinkedOrders; }

    public void setSweepToFill(Boolean sweepToFill) { this.sweepToFill = sweepToFill; }

    public void setMinQuantity(Long minQuantity) { this.minQuantity = minQuantity; }

    public void setAlgoStrategy(String algoStrategy) { this.algoStrategy = algoStrategy; }

    public void setAlgoParams(String algoParams) { this.algoParams = algoParams; }

    public void setOrderSource(String orderSource) { this.orderSource = orderSource; }

    public void setOrderRef(String orderRef) { this.orderRef = orderRef; }

    public void setCreateOcaLinkedOrders(boolean createOcaLinkedOrders) { this.createOcaLinkedOrders = createOcaLinkedOrders; }

    public void setConditionsJson(String conditionsJson) { this.conditionsJson = conditionsJson; }

    public void setExchange(String exchange) { this.exchange = exchange; }

    public void addChildOrder(OrderRequest child) {
        childOrders.add(child);
    }

    /**
     * Writes this order's fields, then those of its child orders, into the message, with the tags
     * OrderFields uses for the same order fields. Null values stay out of the message.
     */
    public void writeOrderFields(FixMessage msg) {
        addIfSet(msg, AlertFieldIds.CONIDEX.createOptional(conidExchange));
        addIfSet(msg, AlertFieldIds.SIDE.createOptional(side));
        addIfSet(msg, AlertFieldIds.ACCOUNT.createOptional(account));
        addIfSet(msg, AlertFieldIds.SIZE.createOptional(quantity));
        addIfSet(msg, AlertFieldIds.CASH_QUANTITY.createOptional(cashQuantity));
        addIfSet(msg, AlertFieldIds.TIF.createOptional(timeInForce));
        addIfSet(msg, AlertFieldIds.ORDER_TYPE.createOptional(orderType));
        // The display size goes through CommonUtils2.toIntegerChecked before it is sent.
        addIfSet(msg, AlertFieldIds.DISPLAY_SIZE.createOptional(CommonUtils2.toIntegerChecked(displaySize)));
        addIfSet(msg, AlertFieldIds.LIMIT_PRICE.createOptional(limitPrice));
        // The stop price is sent as Double.toString text, and only when CommonUtils2.isValidDouble
        // accepts it; otherwise null is passed.
        addIfSet(msg, AlertFieldIds.STOP_PRICE.createOptional(auxPrice != null && CommonUtils2.isValidDouble(auxPrice.doubleValue()) ? Double.toString(auxPrice.doubleValue()) : null));
        addIfSet(msg, AlertFieldIds.TRAILING_AMOUNT.createOptional(trailingAmount));
        addIfSet(msg, AlertFieldIds.OFFSET_PERCENT.createOptional(trailingPercent));
        addIfSet(msg, AlertFieldIds.TRAIL_STOP_PRICE.createOptional(trailingStopPrice));
        addIfSet(msg, AlertFieldIds.TRAILING_UNIT.createOptional(trailingUnit));
        // goodAfterTime wins over startTime, and goodTillDate over endTime, so each pair shares
        // one tag; e.g. a null goodAfterTime with startTime "X" sends "X".
        addIfSet(msg, AlertFieldIds.START_TIME.createOptional(goodAfterTime != null ? goodAfterTime : startTime));
        addIfSet(msg, AlertFieldIds.END_TIME.createOptional(goodTillDate != null ? goodTillDate : endTime));
        addIfSet(msg, AlertFieldIds.OUTSIDE_RTH.createOptional(outsideRth));
        addIfSet(msg, AlertFieldIds.LOCAL_ORDER_ID.createOptional(clientOrderId));
        addIfSet(msg, AlertFieldIds.PARENT_ORDER_ID.createOptional(parentOrderId));
        addIfSet(msg, AlertFieldIds.ORDER_ID.createOptional(orderId));
        // A true alerted flag is sent as 1 under ORDER_EXTRA_ATTRIBUTES; false and null pass null.
        addIfSet(msg, AlertFieldIds.ORDER_EXTRA_ATTRIBUTES.createOptional(alerted != null && alerted ? 1L : null));
        addIfSet(msg, AlertFieldIds.OCA_GROUP_ID.createOptional(ocaGroup));
        addIfSet(msg, AlertFieldIds.HIDDEN.createOptional(hidden));
        // The primitive flags allOrNone and createOcaLinkedOrders are sent as TRUE only when set;
        // false passes null.
        addIfSet(msg, AlertFieldIds.ALL_OR_NONE.createOptional(allOrNone ? Boolean.TRUE : null));
        addIfSet(msg, AlertFieldIds.ALLOCATION.createOptional(allocation));
        addIfSet(msg, AlertFieldIds.SWEEP_TO_FILL.createOptional(sweepToFill));
        addIfSet(msg, AlertFieldIds.MIN_QUANTITY.createOptional(minQuantity));
        // An empty algo strategy or params string adds nothing; a non-empty one is built with
        // create rather than createOptional.
        addIfSet(msg, StringUtils.isEmpty(algoStrategy) ? null : AlertFieldIds.ALGO_STRATEGY.create(algoStrategy));
        addIfSet(msg, StringUtils.isEmpty(algoParams) ? null : AlertFieldIds.ALGO_STRATEGY_PARAMS.create(algoParams));
        addIfSet(msg, AlertFieldIds.ORDER_ORIGIN.createOptional(orderSource));
        addIfSet(msg, AlertFieldIds.ORDER_REF.createOptional(orderRef));
        addIfSet(msg, AlertFieldIds.OCA_LINKED.createOptional(createOcaLinkedOrders ? Boolean.TRUE : null));
        addIfSet(msg, AlertFieldIds.CONDITIONS_JSON.createOptional(conditionsJson));
        addIfSet(msg, AlertFieldIds.EXCHANGE.createOptional(exchange));
        // Children write into the same message, so their tags follow all of the parent's.
        for (OrderRequest child : childOrders) {
            child.writeOrderFields(msg);
        }
    }

    private static void addIfSet(FixMessage msg, app.xml.tags.PortfolioChild field) {
        // Shared null guard for every field write in writeOrderFields.
        if (field != null) {
            msg.addField(field);
        }
    }

    // конвертация из OrderRulesParams
    public static OrderRequest fromRequestData(
            OrderRulesParams data
    ) {
        OrderRequest req = new OrderRequest();
        // The new id is added before any order field.
        req.addNewId();

        final String conIdEx = data.getConIdEx();
        // The main contract is added before any alternate, so the first CONIDEX field is always
        // the main one.
        req.addField(AlertFieldIds.CONIDEX.create(conIdEx));

        // альт символы
        final EventContractMultiExchangeParams ecParams =
                data.getEventContractMultiExchangeParams();
        if (ecParams != null) {
            // Each listed contract goes through addAlternateSymbol, which drops those matching the
            // main contract.
            ecParams.getConIdExList()
                    .forEach(sym -> addAlternateSymbol(
                            conIdEx, req, sym));
        }

        // сторона сделки
        req.addField(AlertFieldIds.SIDE.createValue(data.getSide()));

        // пресет
        final JSONObject preset = data.getPreset();
        if (preset != null) {
            req.addField(AlertFieldIds.JSON_PAYLOAD.create(preset.toString()));
        }

        // флаги
        final FlagSet flags = data.getFlagsHolder();
        if (flags != null) {
            // The flag set is packed into a TagBitmask and sent as Base64 text under FLAGS.
            final TagBitmask bm = TagBitmask.fromFlags(flags);
            req.addField(
                    AlertFieldIds.FLAGS.create(
                            TagBitmask.toBase64(bm)
                    )
            );
        }

        // закрывать позицию или нет
        final Boolean closePos = data.getClosePosition();
        if (closePos != null) {
            // true is sent as 1 and false as 0; a null flag leaves the field out.
            req.addField(AlertFieldIds.CLOSE_POSITION.create(
                    closePos ? 1L : 0L
            ));
        }

        // FORMAT is added with true whatever the params hold.
        req.addField(
                AlertFieldIds.FORMAT.create(true)
        );

        // swap symbol
        final String swapSym = data.getSwapConIdEx();
        if (StringUtils.isNotEmpty(swapSym)) {
            req.addField(
                    AlertFieldIds.SWAP_CONIDEX.create(swapSym)
            );
        }

        // id ордера
        final Long ordId = data.getOrderId();
        if (ordId != null) {
            req.addField(AlertFieldIds.ORDER_ID.createLong(ordId));
        }

        // тип ордера
        final String ordType = data.getOrderType();
        if (ordType != null) {
            req.addField(AlertFieldIds.ORDER_TYPE.create(ordType));
        }

        return req;
    }

// альтернативные символы в запросе

    public static void addAlternateSymbol(
            final String mainSym,
            final OrderRequest req,
            final String altSym
    ) {
        // altSym must not be null, since equals is called on it; an exact copy of the main conidex
        // is skipped.
        boolean skip1 = altSym.equals(mainSym);
        if (skip1) return;

        // A conidex whose parsed ComboContract has the same conid as the main one is skipped too,
        // so two strings that differ outside the conid give one CONIDEX field, not two.
        boolean skip2 =
                new ComboContract(altSym).getConId()
                        == new ComboContract(mainSym).getConId();
        if (skip2) return;

        req.addField(AlertFieldIds.CONIDEX.create(altSym));
    }

// клиентский запрос

    @Override
    public boolean isRequest() {
        // Every OrderRequest, of either message type, counts as a client request.
        return true;
    }

// debug

    @Override
    public String format(String prefix) {
        // Debug text comes from buildDebugString with the given prefix.
        return buildDebugString(prefix);
    }
}
