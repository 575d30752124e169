/*
 * Lets the user attach a profit-taker (limit) and a stop-loss (stop) exit order, either to an
 * existing order (non-zero mainOrderId, loaded through orderLogic) or to an open position
 * (mainOrderId zero, described by PositionOrderParams). Rules arrive in two steps: onSubscribe
 * requests the primary rules; onOrderRulesLoaded stores them and asks for secondary rules;
 * onSecondaryOrderRulesLoaded then calls applyOrderRules, which seeds both exit prices and calls
 * syncAll to redraw chart lines, fetch probabilities and refresh views. Record updates go through
 * onRecordChanged and can re-seed prices. submit builds the parent request in createOrderRequest,
 * appends the enabled exit legs through addExitOrder and sends it through Control. orderRules,
 * secondaryOrderRules, order and orderParams are shared by all these paths and may still be null
 * while loading.
 */
package app.activity.base;

import account.Account;
import account.AccountInfo;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import portfolio.PositionUtils;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.orders.orderconditions.OrderConditionsMessage;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseUiHolder;
import atws.shared.activity.base.UiHolder;
import atws.shared.activity.orders.BaseOrderSubscription;
import atws.shared.activity.orders.ExitOrderWrapper;
import atws.shared.activity.orders.OrderEntryCallback;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderParams;
import atws.shared.activity.orders.OrderPresentationLogic;
import atws.shared.activity.orders.OrderRequestParams;
import orders.OrderRulesListener;
import atws.shared.chart.ChartModel;
import atws.shared.orders.OrderStatus;

import com.google.gson.GsonBuilder;

import control.Control;
import control.PriceRule;
import control.PriceUtils;
import control.Record;
import control.TradeAction;

import events.UpdateEvent;

import java.util.ArrayList;
import java.util.List;

import l10n.L10N;

import orders.OrderData;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRequest;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import portfolio.PositionEntry;

import probability.IPriceProbabilityProcessor;
import probability.PriceProbability;


import app.attrs.SubscriptionMgr;
import app.logging.StringUtils;


import utils.BaseUtils;
import utils.NumberUtils;

/**
 * Receives both kinds of rules through onOrderRules, which sorts them into orderRules or
 * secondaryOrderRules by response type.
 */
public class ExitStrategyController extends BaseOrderSubscription implements OrderRulesListener {

    /**
     * getOrderRulesWrapper(true) returns this leg and false returns stopLoss; a leg is attached on
     * submit only while isEnabled().
     */
    public final ExitOrderWrapper profitTaker = new ExitOrderWrapper(true);
    public final ExitOrderWrapper stopLoss = new ExitOrderWrapper(false);
    public final BaseSubscription.ProgressState progressState = new BaseSubscription.ProgressState();
    public final BaseSubscription.MessageState messageState = new BaseSubscription.MessageState();
    public final Record record;
    /**
     * Zero selects position mode, where orderParams is a PositionOrderParams and order stays null;
     * any other value is loaded as an existing order.
     */
    public final long mainOrderId;
    /**
     * Used as the key into record.positions() and for the position size; when empty, the record's
     * last price is used instead.
     */
    public final String tradingHours;
    /**
     * Primary rules: their price rule parses and rounds every price typed or sent. Secondary rules
     * seed the initial exit prices. hasAllOrderRules needs both.
     */
    public OrderRulesResponse orderRules;
    public OrderRulesResponse secondaryOrderRules;
    /**
     * Null in order mode until onOrderLoaded sets it to the loaded order; submit and
     * updatePriceLines do nothing while it is null.
     */
    public OrderParams orderParams;
    public final ExitStrategyOrderLogic orderLogic;
    public BaseUiHolder containerView;
    public OrderData order;
    /**
     * Status seen on the previous checkOrderFilled call, so the filled message appears only when
     * the status changes into FILLED.
     */
    public String lastOrderStatus;
    /**
     * Last millisecond used as an attached order key; addExitOrder compares against it.
     */
    public long lastOrderTimestamp;

    /**
     * Position params are created before the presentation logic, and the order load is started
     * only after orderLogic exists because loading reports back through it. The subscription is
     * registered as the last step.
     */
    public ExitStrategyController(long mainOrderId, char i_OrderSide, Record record, final String tradingHours) {
        super(SubscriptionMgr.exitStrategySubscription);
        this.record = record;
        this.mainOrderId = mainOrderId;
        this.tradingHours = tradingHours;
        if (mainOrderId == 0) {
            orderParams = new PositionOrderParams(i_OrderSide);
        }

        OrderEntryCallback componentHolder = createOrderEntryCallback();
        OrderPresentationLogic presentationLogic = new OrderPresentationLogic(this, this, componentHolder);
        presentationLogic.setRecord(record).setSide(i_OrderSide);
        orderLogic = new ExitStrategyOrderLogic(this, presentationLogic);
        if (mainOrderId != 0) {
            orderLogic.loadOrder(mainOrderId, false);
        }

        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Returns null when the size is unknown; otherwise the request carries the parent fields plus
     * the enabled exit legs. In position mode order is null, so every order-derived field is null
     * and allOrNone is false. orderRules must already be loaded, because its price rule is read
     * without a check.
     */
    private OrderRequest createOrderRequest() {
        String conidExchange = record.conidExchange();
        OrderData order = getOrder();
        OrderParams params = getOrderParams();
        Long orderId = params.orderId();
        boolean createOcaLinkedOrders;
        // Position mode: orderId is null, so the exits must be OCA-linked orders, since there is
        // no working parent to attach them to.
        if (orderId == null) {
            BaseUtils.log("createOrderRequest for position", true);
            createOcaLinkedOrders = true;
        } else {
            String status = order.status();
            // A working order takes the exits as child orders (false). A FILLED or CANCELLED one
            // cannot be a parent, so OCA-linked orders are made instead; e.g. status FILLED gives
            // true.
            if (!StringUtils.equals(status, OrderStatus.FILLED.getId()) && !StringUtils.equals(status, OrderStatus.CANCELLED.getId())) {
                createOcaLinkedOrders = false;
            } else {
                BaseUtils.log("createOrderRequest createOcaLinkedOrders: order status=" + status + "; cumFill=" + order.cumFill(), true);
                createOcaLinkedOrders = true;
            }
        }
        String ocaGroup = order == null ? null : order.ocaGroup();
        String account = params.account();
        String orderType = OrderTypeToken.fromCode(params.orderType()).key();
        String timeInForce = StringUtils.nullToEmpty(params.timeInForce());
        PriceRule priceRule = orderRules.priceRule();
        Character side = params.side();
        Number size = params.size();
        // submit treats the null result as "submit ignored"; nothing is sent.
        if (size == null) {
            BaseUtils.err("createOrderRequest error: unknown size");
            return null;
        }
        Double quantity = size.doubleValue();
        Double cashQuantity = order == null ? null : order.cashQuantity();
        Double limitPrice = priceRule.parseOrNull(order == null ? null : order.limitPriceText());
        Double auxPrice = priceRule.parseOrNull(order == null ? null : order.auxPriceText());
        Double trailingAmount = order == null ? null : order.trailingAmount();
        Double trailingPercent = order == null ? null : order.trailingPercent();
        Double trailingStopPrice = order == null ? null : order.trailingStopPrice();
        Boolean outsideRth = order == null ? null : order.outsideRth();
        Character trailingUnit = order == null ? null : order.trailingUnit();
        Double displaySize = order == null ? null : order.displaySize();
        String goodTillDate = order == null ? null : order.goodTillDate();
        String goodAfterTime = order == null ? null : order.goodAfterTime();
        Boolean hidden = order == null ? null : order.hidden();
        boolean allOrNone = order != null && order.isAllOrNone();
        // Allocation group id is sent only when an allocation entry exists for this account.
        AccountInfo allocation = AllocationDataHolder.find(account);
        OrderRequest request = new OrderRequest(account, conidExchange, side, quantity, cashQuantity, orderType, limitPrice,
                auxPrice, trailingAmount, trailingPercent, trailingStopPrice, timeInForce, null, null, orderId, outsideRth,
                trailingUnit, ocaGroup, null, Boolean.FALSE, displaySize, goodTillDate, goodAfterTime, hidden, allOrNone,
                allocation != null ? allocation.groupId() : null);
        Boolean sweepToFill = order == null ? null : order.sweepToFill();
        // The minimum quantity is copied only together with sweepToFill, so the two always travel
        // as a pair.
        if (sweepToFill != null) {
            Long minQuantity = order.minQuantity();
            request.setSweepToFill(sweepToFill);
            request.setMinQuantity(minQuantity);
        }
        request.setAlgoStrategy(order == null ? null : order.algoStrategy());
        request.setAlgoParams(order == null ? null : order.algoParams());
        request.setOrderSource(order == null ? null : order.orderSource());
        request.setOrderRef(order == null ? null : order.orderRef());
        request.setCreateOcaLinkedOrders(createOcaLinkedOrders);
        String conditionsJson = order != null ? order.conditionsJson() : null;
        // The stored JSON is parsed and only its inner order-conditions object is serialized
        // again; an empty condition list sends no conditions.
        if (StringUtils.isNotEmpty(conditionsJson)) {
            OrderConditionsMessage conditionsData = new GsonBuilder().create().fromJson(conditionsJson, OrderConditionsMessage.class);
            if (conditionsData != null && conditionsData.getOrderConditions() != null && !BaseUtils.isEmpty(conditionsData.getOrderConditions().getConditionList())) {
                request.setConditionsJson(new GsonBuilder().create().toJson(conditionsData.getOrderConditions()));
            }
        }
        // Runs last because addExitOrder reads the side, account, size, hidden and OCA flag
        // already set on the parent.
        addAttachedOrders(request);
        return request;
    }

    private void updateChartOrderRules() {
        chart().setOrderRules(orderRules);
    }

    /**
     * Returns null when neither leg yields a price (both disabled or no rules); otherwise both
     * extras are put, and a disabled leg's extra is null.
     */
    public Intent exitStrategyActivityIntent() {
        Double profitTakerPrice = getPrice(true);
        Double stopLossPrice = getPrice(false);
        Intent intent;
        if (profitTakerPrice == null && stopLossPrice == null) {
            intent = null;
        } else {
            intent = new Intent();
            intent.putExtra("atws.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            intent.putExtra("atws.activity.exit.strategy.stop.loss.price", stopLossPrice);
        }
        return intent;
    }

    /**
     * Stop order: stop price from the stop-loss editor, limit price 0.0.
     */
    public final void addStopLossOrder(OrderRequest request) {
        addExitOrder(request, parsePrice(stopLoss), OrderTypeToken.STOP, 0.0);
    }

    /**
     * Limit order: limit price from the profit-taker editor, stop price 0.0.
     */
    public final void addProfitTakerOrder(OrderRequest request) {
        double limitPrice = parsePrice(profitTaker);
        addExitOrder(request, 0.0, OrderTypeToken.LIMIT, limitPrice);
    }

    @Override
    public void onPreviewStarted() {
    }

    /**
     * True only when the price was empty, secondary rules exist, and initPrice actually produced a
     * price. onRecordChanged uses the result to decide whether syncAll must run.
     */
    public final boolean definePriceIfEmpty(ExitOrderWrapper wrapper) {
        if (StringUtils.isEmpty(wrapper.price())) {
            OrderRulesResponse response = secondaryOrderRules;
            if (response != null) {
                wrapper.initPrice(response, record, orderParams);
                return !StringUtils.isEmpty(wrapper.price());
            }
        }
        return false;
    }

    public OrderParams getOrderParams() {
        return orderParams;
    }

    @Override
    public void onStatusMessage(String message) {
        showStatusMessage(message);
    }

    /**
     * true selects profitTaker and false selects stopLoss; getPrice passes its profitTakerSide
     * flag straight through.
     */
    public ExitOrderWrapper getOrderRulesWrapper(boolean primaryExchange) {
        return primaryExchange ? profitTaker : stopLoss;
    }

    public BaseUiHolder containerView() {
        return containerView;
    }

    public ChartModel chart() {
        return containerView.chartModel();
    }

    @Override
    public void onOrderPreviewed(Long orderId, Long parentId, boolean success) {
    }

    public OrderData getOrder() {
        return order;
    }

    @Override
    public boolean isPreviewRequired() {
        return false;
    }

    /**
     * Reads the editor's current text, unlike getPrice which reads wrapper.price(); needs
     * orderRules loaded.
     */
    public final double parsePrice(ExitOrderWrapper wrapper) {
        String price = wrapper.priceEditor().text();
        return orderRules.priceRule().parseValue(price);
    }

    /**
     * Null when the leg is disabled or primary rules have not arrived, so callers can treat null
     * as "no price for this leg".
     */
    public final Double getPrice(boolean profitTakerSide) {
        ExitOrderWrapper wrapper = getOrderRulesWrapper(profitTakerSide);
        if (wrapper.isEnabled()) {
            String price = wrapper.price();
            OrderRulesResponse response = orderRules;
            if (response != null) {
                return response.priceRule().parseOrNull(price);
            }
        }
        return null;
    }

    public Record getOrderRecord() {
        return orderLogic.orderRecord();
    }

    @Override
    public Record record() {
        return record;
    }

    /**
     * Runs on each record update. It first redraws the chart if the price range moved, then fills
     * any still-empty exit price. In position mode it tracks the position price. Example: the
     * price goes from "10.5" to "10.6" with both exit prices filled and no secondary rules;
     * priceChanged becomes true and syncAll redraws without re-seeding. With secondary rules
     * present, both legs are re-seeded from the new price.
     */
    public final void onRecordChanged() {
        if (chart().isPriceRangeChanged()) {
            ExitStrategyActivity activity = (ExitStrategyActivity) activity();
            if (activity != null) {
                activity.refreshChart();
            }
        }
        boolean definedProfitTakerPrice = definePriceIfEmpty(profitTaker);
        boolean definedStopLossPrice = definePriceIfEmpty(stopLoss);
        OrderParams params = orderParams;
        boolean priceChanged = false;
        if (params instanceof PositionOrderParams) {
            PositionOrderParams positionParams = (PositionOrderParams) params;
            String price = positionParams.currentPositionPrice();
            if (!StringUtils.equals(positionParams.lastPrice(), price)) {
                positionParams.updatePrice(price);
                if (!StringUtils.isEmpty(profitTaker.price()) && !StringUtils.isEmpty(stopLoss.price())) {
                    priceChanged = true;
                }
                if (secondaryOrderRules != null) {
                    BaseUtils.log("position price " + price + " changed/comes with delay, re-run to define InitialPrice", true);
                    profitTaker.initPrice(secondaryOrderRules, record, orderParams);
                    stopLoss.initPrice(secondaryOrderRules, record, orderParams);
                    priceChanged = true;
                }
            }
        }
        // A single syncAll covers all three causes, so the chart and views refresh once per record
        // update at most.
        if (definedProfitTakerPrice || definedStopLossPrice || priceChanged) {
            BaseUtils.log("onRecordChanged definedProfitTakerPrice=" + definedProfitTakerPrice + "; definedStopLossPrice="
                    + definedStopLossPrice + "  =>  syncAll()", true);
            syncAll();
        }
    }

    public ExitStrategyOrderLogic getOrderLogic() {
        return orderLogic;
    }

    /**
     * Shared by secondary-rules arrival, the primary-rules replay, the first order load and the
     * restore-prices dialog. It always re-seeds both legs, overwriting prices the user typed.
     */
    public final void applyOrderRules(OrderRulesResponse response) {
        profitTaker.initPrice(response, record, orderParams);
        stopLoss.initPrice(response, record, orderParams);
        syncAll();
        checkOrderFilled();
    }

    /**
     * Stores the primary rules and hands them to the chart first, since later steps parse prices
     * with them. Secondary rules are requested per order or per position. In order mode before the
     * order has loaded, nothing is requested here; onOrderLoaded asks for them once the order is
     * in.
     */
    public final void onOrderRulesLoaded(OrderRulesResponse response) {
        BaseUtils.log("onOrdersRulesLoaded: " + response, true);
        orderRules = response;
        updateChartOrderRules();
        if (secondaryOrderRules == null) {
            OrderData order = this.order;
            if (order != null) {
                orderLogic.requestSecondaryRules(order, response);
            } else if (mainOrderId == 0L) {
                orderLogic.requestPositionSecondaryRules(response);
            }
        } else {
            BaseUtils.log(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            // With secondary rules already at hand, they are applied again directly.
            applyOrderRules(secondaryOrderRules);
        }
    }

    /**
     * Hooks record updates to onRecordChanged and asks for position secondary rules with whatever
     * primary rules are held now.
     */
    public void startListening() {
        setRecordListener(() -> onRecordChanged());
        getOrderLogic().requestPositionSecondaryRules(orderRules);
    }

    /**
     * Rules of either kind arrive through this one listener; the response type decides the path.
     */
    public void onOrderRules(OrderRulesResponse response) {
        if (OrderRulesType.secondary(response.type())) {
            onSecondaryOrderRulesLoaded(response);
        } else {
            onOrderRulesLoaded(response);
        }
    }

    /**
     * Preset checks below only log problems. applyOrderRules runs in every case, so invalid or
     * missing presets leave the legs to initPrice.
     */
    public final void onSecondaryOrderRulesLoaded(OrderRulesResponse response) {
        BaseUtils.log("onSecondaryOrderRulesLoaded: " + response, true);
        secondaryOrderRules = response;
        OrderPresets presets = response.presets();
        OrderPreset defaultPreset = presets == null ? null : presets.getPreset();
        OrderPreset profitTakerPreset = defaultPreset == null ? null : defaultPreset.getProfitTakerPreset();
        OrderPreset stopLossPreset = defaultPreset != null ? defaultPreset.getStopLossPreset() : null;
        if (profitTakerPreset != null && stopLossPreset != null) {
            Double profitTakerLimitPrice = profitTakerPreset.getLimitPrice();
            Double stopLossStopPrice = stopLossPreset.getStopPrice();
            BaseUtils.log(" profitTakerLimitPrice=" + profitTakerLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);
            if (PriceUtils.isInvalid(profitTakerLimitPrice) || PriceUtils.isInvalid(stopLossStopPrice)) {
                BaseUtils.err("invalid profitTakerLimitPrice=" + profitTakerLimitPrice + " or stopLossStopPrice="
                        + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        } else {
            BaseUtils.err("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        }
        applyOrderRules(response);
    }

    /**
     * Order logic is detached before the base unbind; onBind does the reverse order.
     */
    public void onUnbind(ExitStrategyActivity activity) {
        orderLogic.unbindActivity(activity);
        super.unbind(activity);
    }

    /**
     * A fresh callback is installed on every bind, so order-logic events reach the activity bound
     * now.
     */
    public void onBind(ExitStrategyActivity activity) {
        super.bind(activity);
        orderLogic.setCallback(createOrderEntryCallback());
        orderLogic.bindActivity(activity);
        activity.refreshViews();
    }

    /**
     * Hides the progress shown by submit. The activity is notified on the UI thread, and only when
     * an order id came back and an activity is bound.
     */
    @Override
    public void onOrderCompleted(Long orderId, Long parentId, String message) {
        progressState.hide();
        Activity activity = activity();
        if (orderId != null && activity != null) {
            // The callback's onOrderSubmitted ends in ExitStrategyActivity.onOrderTransmitted.
            activity.runOnUiThread(() -> orderLogic.orderHolder().callback().onOrderSubmitted(activity, orderId, message));
        }
    }

    /**
     * Always the profit-taker leg.
     */
    public ExitOrderWrapper stepActiveOrderWrapper() {
        return profitTaker;
    }

    @Override
    public void onRefresh() {
        orderLogic.refresh();
    }

    public Bundle getSavedState() {
        return orderLogic.saveState();
    }

    public void restoreState(Bundle state) {
        orderLogic.restoreState(state);
    }

    /**
     * Requests fill probabilities only for legs that have none yet, and only when the record says
     * an estimated price range exists. Each price is parsed by the price rule and sent as text,
     * e.g. "10.5" becomes "10.5" via Double.toString. The query time is now plus
     * ChartModel.PROBABILITY_TIME_OFFSET.
     */
    public void requestProbabilityIfNeeded() {
        if (orderRules == null) {
            BaseUtils.err("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }
        Boolean estimatedPriceRangeAvailable = record.estimatedPriceRangeAvailable();
        if (StringUtils.objectsEqual(estimatedPriceRangeAvailable, Boolean.TRUE)) {
            final PriceProbability profitTakerProbability = profitTaker.probability();
            final PriceProbability stopLossProbability = stopLoss.probability();
            PriceRule priceRule = orderRules.priceRule();
            List prices = new ArrayList<>();
            // The prices list is built in the same order the reply is read: profit taker, then
            // stop loss.
            if (profitTakerProbability == null) {
                prices.add(Double.toString(priceRule.parseValue(profitTaker.price())));
            }
            if (stopLossProbability == null) {
                prices.add(Double.toString(priceRule.parseValue(stopLoss.price())));
            }
            if (!prices.isEmpty()) {
                String conidExchange = record.conidExchange();
                long currentTimeMillis = System.currentTimeMillis();
                long time = ChartModel.PROBABILITY_TIME_OFFSET + currentTimeMillis;
                Control.instance().requestPriceProbabilities(new IPriceProbabilityProcessor() {
                    @Override
                    public void fail(String reason) {
                        BaseUtils.err("IPriceProbabilityProcessor.fail: reason=" + reason);
                    }

                    @Override
                    public void onProbabilities(List probabilities) {
                        if (!probabilities.isEmpty()) {
                            // probabilities arrive in request order: profit taker first, then stop loss
                            int index = 0;
                            // If profitTaker already had a probability, only the stop-loss price
                            // was sent, so index stays 0 and the first reply entry goes to
                            // stopLoss.
                            if (profitTakerProbability == null) {
                                index = applyProbability(probabilities, 0, profitTaker);
                            }
                            if (stopLossProbability == null) {
                                applyProbability(probabilities, index, stopLoss);
                            }
                            ExitStrategyActivity activity = (ExitStrategyActivity) ExitStrategyController.this.activity();
                            if (activity != null) {
                                activity.refreshChart();
                            }
                        } else {
                            BaseUtils.err("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                        }
                    }

                    // Returns index + 1 even when the entry is missing or null, so the next leg
                    // still reads its own position.
                    public final int applyProbability(List probabilities, int index, ExitOrderWrapper wrapper) {
                        if (index < probabilities.size()) {
                            if (probabilities.get(index) != null) {
                                wrapper.setProbability((PriceProbability) probabilities.get(index));
                            } else {
                                BaseUtils.err("Null(-> not parcelable) probability arrived from server for index = " + index);
                            }
                        } else {
                            BaseUtils.err("no price probability comes from server for index=" + index);
                        }
                        return index + 1;
                    }
                }, conidExchange, time, prices);
            }
        } else {
            BaseUtils.log("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + estimatedPriceRangeAvailable
                    + " for serverId=" + record.serverId(), true);
        }
    }

    /**
     * Callers must pass an ExitStrategyActivity; the cast assumes it.
     */
    @Override
    public void unbind(Activity activity) {
        onUnbind((ExitStrategyActivity) activity);
    }

    public void resumeOrderLogic() {
        orderLogic.resume();
    }

    public void pauseOrderLogic() {
        orderLogic.pause();
    }

    public ExitOrderWrapper stopLossWrapper() {
        return stopLoss;
    }

    @Override
    public void bind(Activity activity) {
        onBind((ExitStrategyActivity) activity);
    }

    /**
     * Sends only when logged in and params are loaded. A working order that is already partly
     * filled is refused with a warning, e.g. status SUBMITTED with cumFill 5. Progress is shown
     * before sending and hidden in onOrderCompleted.
     */
    public void submit() {
        if (Control.instance().isLoggedIn()) {
            if (getOrderParams() == null) {
                BaseUtils.warning("submit ignored - order not loaded");
                return;
            }
            if (getOrderParams().orderId() != null) {
                OrderData order = getOrder();
                Number cumFill = order.cumFill();
                if (StringUtils.equals(order.status(), OrderStatus.SUBMITTED.getId()) && cumFill != null && cumFill.doubleValue() > 0.0) {
                    showWarning(L10N.getString(atws.app.R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            OrderRequest request = createOrderRequest();
            if (request != null) {
                progressState.show();
                Control.instance().submitOrder(request, orderCallback());
            } else {
                BaseUtils.warning("submit ignored - null orderRequest");
            }
        } else {
            BaseUtils.warning("submit ignored - not logged in");
        }
    }

    /**
     * Order matters: price lines and the chart order are set before probabilities are requested,
     * and views refresh last. The refresh is posted with runOnUiThread so it runs on the UI thread
     * whichever thread calls syncAll.
     */
    public final void syncAll() {
        updatePriceLines();
        chart().setOrder(order);
        requestProbabilityIfNeeded();
        ExitStrategyActivity activity = (ExitStrategyActivity) activity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.refreshViews());
        }
    }

    /**
     * Skipped until orderParams exists. Profit-taker lines are added before stop-loss lines, and
     * the chart gets the params to place them.
     */
    public void updatePriceLines() {
        if (orderParams != null) {
            ArrayList priceLines = new ArrayList<>();
            profitTaker.addPriceLines(priceLines);
            stopLoss.addPriceLines(priceLines);
            chart().setPriceLines(priceLines, orderParams);
        }
    }

    /**
     * The base subscribe runs first, then order logic. Cached primary rules are replayed through
     * onOrderRulesLoaded, which also re-applies secondary rules if held; otherwise they are
     * requested.
     */
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        orderLogic.subscribe();
        OrderRulesResponse response = orderRules;
        if (response == null) {
            orderLogic.requestOrderRules();
        } else {
            onOrderRulesLoaded(response);
        }
    }

    @Override
    public void onUnsubscribe() {
        orderLogic.unsubscribe();
        super.onUnsubscribe();
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    @Override
    public UiHolder createUiHolder() {
        return containerView = new ExitStrategyUiHolder(this);
    }

    @Override
    public void onCancel() {
    }

    public String getTradingHours() {
        return tradingHours;
    }

    @Override
    public void onAccountChanged() {
        orderLogic.onAccountChanged();
    }

    /**
     * checkOrderFilled shows its message only when this is true.
     */
    public boolean hasAllOrderRules() {
        return orderRules != null && secondaryOrderRules != null;
    }

    /**
     * Profit taker is appended before stop loss; with neither enabled the parent is sent with no
     * children.
     */
    public final void addAttachedOrders(OrderRequest request) {
        if (profitTaker.isEnabled()) {
            addProfitTakerOrder(request);
        }
        if (stopLoss.isEnabled()) {
            addStopLossOrder(request);
        }
    }

    /**
     * Shows the filled message only on a change into FILLED while both rules are held.
     * lastOrderStatus is updated anyway, so a fill first seen before the rules arrive is not
     * announced later. Example: SUBMITTED then FILLED shows it once; a second FILLED call shows
     * nothing.
     */
    public final void checkOrderFilled() {
        OrderData order = this.order;
        if (order != null) {
            String status = order.status();
            if (hasAllOrderRules() && !StringUtils.equals(lastOrderStatus, status) && OrderStatus.FILLED.getId().equals(status)) {
                messageState.show(L10N.getString(atws.app.R.string.ORDER_HAS_BEEN_FILLED), 1);
            }
            lastOrderStatus = status;
        }
    }

    @Override
    public String subscriptionName() {
        return "ExitStrategySubscription";
    }

    /**
     * Builds one exit child from the parent: same account, contract, size, allocation, hidden and
     * all-or-none, default time in force, opposite side. For OCA-linked parents the parent id is
     * left null. Otherwise it is the server order id, or the client order id for a new order.
     */
    public final void addExitOrder(OrderRequest parent, double stopPrice, OrderTypeToken orderType, double limitPrice) {
        String timeInForce = TimeInForce.DEFAULT.code();
        Boolean notSet = Boolean.FALSE;
        // an exit order closes what the parent opens: it takes the opposite side
        char side = TradeAction.fromCode(OrderEntryDataHolder.toSideChar(parent.side())).getOpposite().getCode();
        Boolean hidden = parent.hidden();
        String goodAfterTime = parent.goodAfterTime();
        boolean allOrNone = parent.isAllOrNone();
        String parentId;
        if (parent.isOcaLinked()) {
            parentId = null;
        } else {
            Long orderId = parent.orderId();
            parentId = orderId != null ? orderId.toString() : parent.clientOrderId();
        }
        // keep the ids of orders created within the same millisecond distinct
        long currentTimeMillis = System.currentTimeMillis();
        // Example: two legs built in millisecond 1000 get keys "1000" and "1001". The check is
        // against the last key only.
        if (currentTimeMillis == lastOrderTimestamp) {
            currentTimeMillis += 1L;
        }
        String orderKey = Long.toString(currentTimeMillis);
        lastOrderTimestamp = currentTimeMillis;
        OrderRequest child = OrderRequest.createAttached(parent.account(), parent.conidExchange(), parent.size(),
                parent.cashQuantity(), parent.quantityType(), null, orderType, side, limitPrice, stopPrice, orderKey,
                parentId, timeInForce, notSet, notSet, goodAfterTime, hidden, allOrNone, parent.allocation());
        Boolean sweepToFill = parent.sweepToFill();
        if (sweepToFill != null) {
            Long minQuantity = parent.minQuantity();
            child.setSweepToFill(sweepToFill);
            child.setMinQuantity(minQuantity);
        }
        // Marks every exit child with order source "mexit".
        child.setOrderSource("mexit");
        Record record = record();
        if (record != null) {
            child.setExchange(record.exchange());
        }
        parent.addChildOrder(child);
    }

    /**
     * Most methods are no-ops because this screen builds its own requests; only submission,
     * activity lookup, failure logging and order loading do work.
     */
    public final OrderEntryCallback createOrderEntryCallback() {
        return new OrderEntryCallback() {
            @Override
            public void onStateUpdate(UpdateEvent event) {
            }

            @Override
            public OrderRequest buildOrderRequest(OrderRequestParams params) {
                return null;
            }

            @Override
            public void onOrderSubmitted(Activity activity, Long orderId, String message) {
                if (activity instanceof ExitStrategyActivity) {
                    ((ExitStrategyActivity) activity).onOrderTransmitted();
                }
            }

            @Override
            public void onRulesReceived(OrderRulesResponse response, char side) {
            }

            @Override
            public View findViewById(int id) {
                return null;
            }

            @Override
            public Activity getActivity() {
                return ExitStrategyController.this.activity();
            }

            @Override
            public void orderRequestFailed(String reason) {
                BaseUtils.err("orderRequestFailed reason=" + reason);
            }

            // Only the first load sets order and orderParams and starts secondary rules; later
            // loads keep the first OrderData and only refresh the chart, the activity and the
            // filled check.
            @Override
            public void onOrderLoaded() {
                OrderData loadedOrder = orderLogic.orderHolder().order();
                if (order == null) {
                    order = loadedOrder;
                    orderParams = loadedOrder;
                    if (orderRules != null) {
                        orderLogic.requestSecondaryRules(loadedOrder, orderRules);
                    } else {
                        BaseUtils.err("orderRules not yet loaded - skipped requestSecondaryRules");
                    }
                    // Secondary rules may already be held, e.g. if they arrived before the order;
                    // they are then applied right away.
                    if (secondaryOrderRules != null) {
                        applyOrderRules(secondaryOrderRules);
                    }
                }
                ExitStrategyController.this.chart().setOrder(order);
                ExitStrategyActivity activity = (ExitStrategyActivity) ExitStrategyController.this.activity();
                if (activity != null) {
                    activity.onOrderLoaded();
                }
                checkOrderFilled();
            }
        };
    }

    /** Asks whether to put the exit prices back to those of the rules (dialog 13 of the screen). */
    public Dialog createRestoreSettingsDialog() {
        return new AlertDialog.Builder(activity())
                .setMessage(L10N.getString(atws.app.R.string.EXIT_STRATEGY_RESTORE_PRICES))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no secondary rules yet, confirming does nothing.
                    if (secondaryOrderRules != null) {
                        applyOrderRules(secondaryOrderRules);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** The order changed while the screen showed it: asks to load it again (dialog 16 of the screen). */
    public Dialog createRevisionExpiredDialog() {
        return new AlertDialog.Builder(activity())
                .setMessage(L10N.getString(atws.app.R.string.EXIT_STRATEGY_ORDER_CHANGED))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> orderLogic.refresh())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Inner class: it reads the controller's record, tradingHours and orderRules. It describes a
     * position as a new limit order with default time in force, no order id and a fixed side.
     */
    public class PositionOrderParams implements OrderParams {
        public String initialPrice;
        public String lastPrice;
        public final char side;

        public PositionOrderParams(char side) {
            this.side = side;
        }

        @Override
        public String conid() {
            return record.conid();
        }

        /**
         * With tradingHours set, the price comes from that position entry (null if absent);
         * otherwise from the record's last price. When rules are loaded it is rounded by the price
         * rule, and text that does not parse as a number is returned as read.
         */
        public String currentPositionPrice() {
            String price;
            if (StringUtils.isNotEmpty(tradingHours)) {
                PositionEntry position = record.positions().get(tradingHours);
                if (position != null) {
                    price = position.price();
                } else {
                    price = null;
                }
            } else {
                price = record.lastPrice();
            }
            if (StringUtils.isNotEmpty(price) && orderRules != null) {
                PriceRule priceRule = orderRules.priceRule();
                try {
                    price = priceRule.round(Double.parseDouble(price)).toString();
                } catch (NumberFormatException e) {
                    // keep the unformatted price
                }
            }
            return price;
        }

        /**
         * lastPrice always takes the new value; initialPrice keeps the first non-null price unless
         * setInitialPrice changes it.
         */
        public void updatePrice(String price) {
            lastPrice = price;
            if (initialPrice == null) {
                initialPrice = price;
            }
        }

        @Override
        public Character side() {
            return side;
        }

        @Override
        public String account() {
            Account account = Control.instance().currentAccount();
            return account != null ? account.accountId() : null;
        }

        @Override
        public Long orderId() {
            return null;
        }

        @Override
        public String orderType() {
            return OrderTypeToken.LIMIT.key();
        }

        @Override
        public boolean isOrderModification() {
            return false;
        }

        @Override
        public String lastPrice() {
            return lastPrice;
        }

        @Override
        public String initialPrice() {
            return initialPrice;
        }

        @Override
        public void setInitialPrice(String price) {
            initialPrice = price;
        }

        @Override
        public String timeInForce() {
            return TimeInForce.DEFAULT.code();
        }

        /**
         * Size is the absolute position size, e.g. a short of -100 gives 100, since side() carries
         * the direction; null when the size is unknown.
         */
        @Override
        public Number size() {
            Double size = NumberUtils.toDouble(PositionUtils.positionSize(record, tradingHours));
            return size == null ? null : Double.valueOf(Math.abs(size.doubleValue()));
        }
    }
}
