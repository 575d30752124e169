/*
 * Holds the state of a currency conversion screen and turns it into a hidden market order. On
 * subscribe it loads cash balances and splits them by sign. It then asks for pairs of the
 * positive-balance currencies and adds every currency of those pairs to negativeBalances; together
 * with positiveBalances, that map feeds the from and to instrument sets. Picking the first
 * instrument makes its side drive: loadPairs fetches that currency's pairs, sorts the other side
 * into matching and other sets, then selectPrimaryPairs and requestExchangeRates run. Once both
 * instruments and a pair exist, the same fields yield the pair id, side code and amount for
 * requestImpactPreview and transmitOrder. The submit result is held until an activity is bound.
 */
package atws.activity.converter;

import currency.BaseCurrencyProvider;
import currency.Currency2;
import currency.CurrencyPair;
import currency.CurrencyProvider;
import currency.ExchangeDataProvider;
import currency.ExchangeRateCalculator;

import app.attrs.SubscriptionMgr;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.orders.OrderSubmitHandler;
import atws.shared.activity.orders.OrderSubscription;

import account.Account;

import app.logging.StringUtils;

import app.contracts.ComboContract;

import control.Control;
import control.Record;

import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderFailResponse;
import orders.OrderItem;
import orders.OrderTypeToken;
import orders.TimeInForce;

import order.state.OrderPreviewCallback;
import order.state.OrderPreviewPresenter;
import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;

import resources.StringResources;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * Subclasses supply the callbacks for preview results, a blocked transmit and a missing amount;
 * the state lives in public fields shared by the network callbacks and the bound screen.
 */
public abstract class ConverterSubscription extends OrderSubscription {

    /**
     * Activated when loading cash positions fails, and in applyResult after a successful submit.
     */
    public final StateBoundSubscription.FinishActivityState statusTracker = new StateBoundSubscription.FinishActivityState();
    /**
     * Set by transmitOrder once an order goes out and cleared only in onSubmit; while it is set,
     * further transmitOrder calls are refused and onTransmitBlocked runs.
     */
    public AtomicBoolean transmitLock = new AtomicBoolean(false);
    /**
     * When true, buildConverterOrder passes it to setEnabled and sends orderId as the sequence
     * number.
     */
    public boolean modifyOrder;
    /**
     * Activated when a positions update starts with both balance maps empty, or when loadPairs is
     * asked to show progress; cleared through clearStateSync.
     */
    public StateBoundSubscription.ProgressDialogState loadingIndicator = new StateBoundSubscription.ProgressDialogState(false);

    public Currency2 fromInstrument;
    /**
     * Copy of the pairs returned for the driving instrument; null from the start of each loadPairs
     * until its data arrives, so selectPrimaryPairs picks nothing in between.
     */
    public List matchingPairs;
    public Double fromAmount;
    // null until a side is chosen; TRUE when the "to" instrument drives the pair lookup
    public Boolean toSideActive;
    /**
     * Passed to loadPairs when the from instrument drives; runRefreshCallbacks calls it only
     * together with toRefreshCallback.
     */
    public CompletionCallback fromRefreshCallback;
    /**
     * Keyed by currency name; holds only balances above zero and is rebuilt on each positions
     * update.
     */
    public final ConcurrentMap positiveBalances = new ConcurrentHashMap();
    /**
     * Keyed by currency name; starts with balances below zero, then gains each currency of the
     * returned pairs, reusing the positive entry where there is one, so it can hold positive
     * balances too.
     */
    public final ConcurrentMap negativeBalances = new ConcurrentHashMap();
    public Currency2 toInstrument;
    public Double toAmount;
    public CompletionCallback toRefreshCallback;
    /**
     * Result of the last impact preview; cleared whenever an amount changes or a new preview
     * starts.
     */
    public OrderPreviewSession.ImpactPreviewResponse lastImpact;
    /**
     * Read only when modifyOrder is true.
     */
    public Long orderId;

    /**
     * True between a successful submit and applyResult, so a result that arrives with no activity
     * bound is applied on the next onActivityBind.
     */
    public boolean resultPending;
    /**
     * Built in transmitOrder before the order is sent, and handed to setResult in applyResult.
     */
    public Intent resultIntent;

    /**
     * Set by selectPrimaryPairs from a pair whose matchDirection returns TRUE; secondaryPair comes
     * from one returning FALSE. Either or both may be null.
     */
    public CurrencyPair primaryPair;
    public CurrencyPair secondaryPair;
    /**
     * Notified after rate data or completion, and by refreshViews.
     */
    public FailureCallback alertCallback;
    /**
     * Built and reused by prepareAlert; it keeps its flags while the active pair id stays the
     * same.
     */
    public AlertState alertState;

    /**
     * Picker sets. Each positions update fills the from positive set with positiveBalances and the
     * to positive set with negativeBalances; loadPairs then splits the non-driving side into its
     * matching and other sets.
     */
    public final CopyOnWriteArraySet fromPositiveInstruments = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet fromNegativeInstruments = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet toPositiveInstruments = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet toNegativeInstruments = new CopyOnWriteArraySet();

    /**
     * Registers the instance with SubscriptionMgr right after the super constructor.
     */
    public ConverterSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Called on a preview result, after lastImpact is stored and any order errors are passed to
     * previewList.
     */
    public abstract void onImpactPreviewReceived(OrderPreviewSession.ImpactPreviewResponse impact);

    /**
     * Called when the preview request fails, is rejected or cannot be sent; the reason is null in
     * the last case.
     */
    public abstract void onImpactPreviewFailed(String reason);

    /**
     * Called when transmitOrder refuses to send: the user is logged out, a transmit still holds
     * the lock, or no pair is selected.
     */
    public abstract void onTransmitBlocked();

    /**
     * Asks the screen for an amount. setFromInstrument passes true when fromAmount is null;
     * setToInstrument passes false when the to side drives and toAmount is null.
     */
    public abstract void onAmountNeeded(boolean selectFromInstrument);

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    @Override
    public void onSubscribe() {
        // Without a selected account that supports conversion nothing is loaded and no callback
        // runs.
        Account account = Control.getInstance().getSelectedAccount();
        if (account == null || !account.supportsConversion()) {
            return;
        }

        subscribeToAccount(account);
        CurrencyProvider.INSTANCE.requestPositions(new BaseCurrencyProvider.BaseCurrencyCallback<Map>() {
            @Override
            public void onFail(String reason) {
                logger().err("Failed to retrieve cash positions");
                // On failure the finish state is activated, and the pickers are still told to
                // refresh.
                statusTracker.activate();
                runRefreshCallbacks();
            }

            @Override
            public void onData(Map data) {
                List balanceNames = new ArrayList();
                boolean showProgress;
                synchronized (ConverterSubscription.this) {
                    // Progress is shown only on the first load, when no balances are known yet;
                    // later updates refresh silently.
                    showProgress = positiveBalances.isEmpty() && negativeBalances.isEmpty();
                    positiveBalances.clear();
                    negativeBalances.clear();
                    for (Iterator iterator = data.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        Currency2 balance = (Currency2) entry.getValue();
                        // A balance of exactly zero goes into neither map, so that currency
                        // appears only if a returned pair adds it below.
                        if (balance.getBalance() > (double) 0) {
                            positiveBalances.put(entry.getKey(), balance);
                        } else if (balance.getBalance() < (double) 0) {
                            negativeBalances.put(entry.getKey(), balance);
                        }
                    }

                    // Only positive-balance currencies are sent for the pair lookup.
                    for (Iterator iterator = positiveBalances.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry entry1 = (Map.Entry) iterator.next();
                        balanceNames.add(entry1.getKey());
                    }
                }

                if (showProgress) {
                    loadingIndicator.activate();
                }

                final boolean finalShowProgress = showProgress;
                BaseCurrencyProvider.instance.requestPairsForCurrencies(balanceNames, new BaseCurrencyProvider.BaseCurrencyCallback<List>() {
                    @Override
                    public void onFail(String reason) {
                        // Progress is cleared only if this load started it.
                        if (finalShowProgress) {
                            clearStateSync(loadingIndicator);
                        }
                        runRefreshCallbacks();
                    }

                    @Override
                    public void onData(List pairs) {
                        synchronized (ConverterSubscription.this) {
                            Iterator iterator = pairs.iterator();

                            while (iterator.hasNext()) {
                                CurrencyPair pair = (CurrencyPair) iterator.next();
                                String fromName = pair.getBaseCurrency();
                                String toName = pair.getQuoteCurrency();
                                // Each side of every returned pair becomes a target. E.g. with
                                // balances EUR 100 and GBP -20, a pair with base EUR and quote USD
                                // adds EUR (the positive entry) and USD (from Currency2.create)
                                // next to GBP.
                                if (!negativeBalances.containsKey(fromName)) {
                                    negativeBalances.put(fromName, positiveBalances.containsKey(fromName) ? (Currency2) positiveBalances.get(fromName) : Currency2.create(fromName));
                                }

                                if (!negativeBalances.containsKey(toName)) {
                                    negativeBalances.put(toName, positiveBalances.containsKey(toName) ? (Currency2) positiveBalances.get(toName) : Currency2.create(toName));
                                }
                            }
                            // Picker sets are rebuilt from the new maps; the matching and other
                            // sets of the non-driving side stay empty until loadPairs refills them
                            // below.
                            fromPositiveInstruments.clear();
                            fromNegativeInstruments.clear();
                            toPositiveInstruments.clear();
                            toNegativeInstruments.clear();

                            fromPositiveInstruments.addAll(positiveBalances.values());
                            toPositiveInstruments.addAll(negativeBalances.values());
                        }
                        // If a side already drives, its pairs are reloaded against the fresh maps
                        // without progress; this also reruns pair selection and the rate requests.
                        if (toSideActive != null) {
                            if (toSideActive && toInstrument != null) {
                                loadPairs(toInstrument, positiveBalances, fromPositiveInstruments, fromNegativeInstruments, toRefreshCallback, false);
                            } else if (fromInstrument != null) {
                                loadPairs(fromInstrument, negativeBalances, toPositiveInstruments, toNegativeInstruments, fromRefreshCallback, false);
                            }

                        }
                        if (finalShowProgress) {
                            clearStateSync(loadingIndicator);
                        }
                        runRefreshCallbacks();
                    }
                });
            }
        });
    }

    @Override
    public void onUnsubscribe() {
        // Only the currency position feed is unsubscribed here.
        CurrencyProvider.INSTANCE.unsubscribe();
    }

    @Override
    public void onSubmit() {
        // The submission has finished, so transmitOrder may send again.
        transmitLock.set(false);
    }

    @Override
    public void onPreview(Long orderId, Long parentOrderId, boolean completed) {
    }

    /**
     * Splits instruments around base. A currency paired with base in pairs and present in
     * instruments goes to matchingInstruments; every other entry except base goes to
     * otherInstruments. E.g. base EUR, pairs EUR/USD and GBP/EUR, instruments USD, GBP, JPY and
     * EUR give matching {USD, GBP} and other {JPY}. Callers clear both sets first and hold the
     * subscription lock.
     */
    public final void collectMatchingInstruments(List pairs, Currency2 base, Map instruments, Set matchingInstruments, Set otherInstruments) {
        Iterator iterator = pairs.iterator();

        String instrumentName;
        while (iterator.hasNext()) {
            CurrencyPair pair = (CurrencyPair) iterator.next();
            if (pair.contains(base.getName())) {
                instrumentName = pair.getOtherCurrency(base);
                Currency2 instrument = (Currency2) instruments.get(instrumentName);
                if (instrument != null) {
                    matchingInstruments.add(instrument);
                }
            }
        }

        iterator = instruments.keySet().iterator();

        while (iterator.hasNext()) {
            instrumentName = (String) iterator.next();
            Currency2 instrument = (Currency2) instruments.get(instrumentName);
            // Base is dropped by name so it is not listed against itself.
            if (!matchingInstruments.contains(instrument) && !base.getName().equals(instrument.getName())) {
                otherInstruments.add(instrument);
            }
        }
    }

    // region From-related

    public void setFromAmount(Double amount) {
        // Entering a from amount clears the to amount, so a change through these setters leaves at
        // most one amount set; the old preview no longer fits and is dropped.
        if (!StringUtils.objectsEqual(fromAmount, amount)) {
            fromAmount = amount;
            toAmount = null;
            clearImpact();
        }
    }

    public Double getFromAmount() {
        return fromAmount;
    }

    /**
     * Returns a HashSet snapshot, so the caller can iterate over it or change it without touching
     * the shared set.
     */
    public Set copyFromPositiveInstruments() {
        return new HashSet(fromPositiveInstruments);
    }

    public Set copyFromNegativeInstruments() {
        return new HashSet(fromNegativeInstruments);
    }

    public Currency2 getActiveFromInstrument() {
        // Null both when nothing is selected and when the selection has left positiveBalances or
        // is not tradable.
        return hasValidFromInstrument() ? fromInstrument : null;
    }

    public void setFromInstrument(Currency2 instrument) {
        // Only a real change acts, so selecting the same instrument again keeps the pairs and
        // amounts.
        if (!StringUtils.objectsEqual(fromInstrument, instrument)) {
            fromInstrument = instrument;
            // The from side takes over unless the to side already drives; it then clears the to
            // instrument and loads pairs of the new currency, sorting negativeBalances into the to
            // sets with progress shown.
            if (instrument != null && (toSideActive == null || !toSideActive.booleanValue())) {
                toSideActive = false;
                toInstrument = null;
                loadPairs(fromInstrument, negativeBalances, toPositiveInstruments, toNegativeInstruments, fromRefreshCallback, true);
            }
            // Runs before the async pair load ends; on the from-driving path matchingPairs and
            // toInstrument are null, so the pairs are cleared, and loadPairs selects again when
            // its data arrives.
            selectPrimaryPairs();
            // Comparing with == works because boxing true yields Boolean.TRUE. When the to side
            // drives, rates are asked for at once; otherwise the screen is asked for an amount if
            // none is set.
            if (toSideActive == Boolean.TRUE) {
                requestExchangeRates();
            } else if (fromAmount == null) {
                onAmountNeeded(true);
            }
        }
    }

    public final boolean hasValidFromInstrument() {
        // A null instrument counts as valid; a chosen one must still have a positive balance and
        // be tradable.
        return fromInstrument == null || positiveBalances.containsKey(fromInstrument.getName()) && fromInstrument.isTradable();
    }

    public Currency2 getFromInstrument() {
        return fromInstrument;
    }

    // endregion

    // region To-related

    public void setToAmount(Double amount) {
        // Mirror of setFromAmount: a to amount wipes the from amount and the preview.
        if (!StringUtils.objectsEqual(toAmount, amount)) {
            toAmount = amount;
            fromAmount = null;
            clearImpact();
        }
    }

    public Double getToAmount() {
        return toAmount;
    }

    public Set copyToPositiveInstruments() {
        return new HashSet(toPositiveInstruments);
    }

    public Set copyToNegativeInstruments() {
        return new HashSet(toNegativeInstruments);
    }

    public Currency2 getActiveToInstrument() {
        return hasValidToInstrument() ? toInstrument : null;
    }

    public void setToInstrument(Currency2 instrument) {
        // Mirror of setFromInstrument: unless the from side drives, the to side takes over, clears
        // the from instrument and sorts positiveBalances into the from sets.
        if (!StringUtils.objectsEqual(toInstrument, instrument)) {
            toInstrument = instrument;
            if (instrument != null && (toSideActive == null || toSideActive)) {
                toSideActive = true;
                fromInstrument = null;
                loadPairs(toInstrument, positiveBalances, fromPositiveInstruments, fromNegativeInstruments, toRefreshCallback, true);
            }
            selectPrimaryPairs();
            // Rates are requested when the from side drives. If the to side drives and no to
            // amount exists, the screen is asked for one. With toSideActive null, as after passing
            // null before any choice, nothing follows.
            if (toSideActive == Boolean.FALSE) {
                requestExchangeRates();
            } else if (toSideActive == Boolean.TRUE && toAmount == null) {
                onAmountNeeded(false);
            }
        }
    }

    public final boolean hasValidToInstrument() {
        // No tradable check here; the instrument only has to be in negativeBalances.
        return toInstrument == null || negativeBalances.containsKey(toInstrument.getName());
    }

    public Currency2 getToInstrument() {
        return toInstrument;
    }

    // endregion

    public final void runRefreshCallbacks() {
        // Both callbacks must be set; with only one registered, neither runs.
        if (fromRefreshCallback != null && toRefreshCallback != null) {
            fromRefreshCallback.onComplete();
            toRefreshCallback.onComplete();
        }
    }

    /**
     * Fetches pairs for base and sorts instruments into the two sets. The chosen pairs and
     * matchingPairs are cleared first, so isReadyToConvert is false until data arrives. On success
     * the callback runs, progress is cleared if shown, then pairs are chosen and rates requested;
     * on failure only the callback runs.
     */
    public final void loadPairs(Currency2 base, final Map instruments, final Set matchingInstruments, final Set otherInstruments, final CompletionCallback callback, final boolean showProgress) {
        primaryPair = null;
        secondaryPair = null;
        if (showProgress) {
            loadingIndicator.activate();
        }

        matchingPairs = null;
        synchronized (this) {
            matchingInstruments.clear();
            otherInstruments.clear();
        }

        BaseCurrencyProvider.instance.requestPairs(base.getName(), new BaseCurrencyProvider.BaseCurrencyCallback<List>() {
            @Override
            public void onFail(String reason) {
                // Cleared even when this call did not show progress.
                clearStateSync(loadingIndicator);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onData(List pairs) {
                matchingPairs = new ArrayList(pairs);
                synchronized (ConverterSubscription.this) {
                    // Held under the same lock as the positions rebuild, which also writes these
                    // sets.
                    collectMatchingInstruments(matchingPairs, base, instruments, matchingInstruments, otherInstruments);
                }
                if (callback != null) {
                    callback.onComplete();
                }
                if (showProgress) {
                    clearStateSync(loadingIndicator);
                }
                selectPrimaryPairs();
                requestExchangeRates();
            }
        });
    }

    /**
     * Asks for the pair rate, then makes at most one exchange-data request: for fromInstrument if
     * its value is missing, otherwise for toInstrument. If both lack data, the to side waits for a
     * later call.
     */
    public final void requestExchangeRates() {
        requestPairRates();
        final boolean fromSide = fromInstrument != null && fromInstrument.getExchangeData().getValue() == null;
        boolean toSide = toInstrument != null && toInstrument.getExchangeData().getValue() == null;
        if (fromSide || toSide) {
            final Currency2 currency = fromSide ? fromInstrument : toInstrument;
            ExchangeDataProvider.INSTANCE.request(currency.getName(), new BaseCurrencyProvider.BaseCurrencyCallback<Integer>() {
                @Override
                public void onFail(String reason) {
                    logger().err("Currency data exchange failed with reason: " + reason);
                }

                @Override
                public void onData(Integer exchangeStatus) {
                    // Stored on the Currency2 itself, so the next call skips this currency.
                    currency.getExchangeData().setValue(exchangeStatus);
                }
            });
        }
    }

    public final void requestPairRates() {
        // With both pairs the request gets primary plus secondary; with one pair, that pair and
        // null. E.g. primary null and secondary X gives (X, null).
        final CurrencyPair mainPair = primaryPair != null ? primaryPair : secondaryPair;
        final CurrencyPair secondaryPair = primaryPair != null ? ConverterSubscription.this.secondaryPair : null;
        // Nothing is requested when no pair is chosen or the subscription is not active.
        if (mainPair != null && isSubscribed()) {
            ExchangeRateCalculator.INSTANCE.requestRate(mainPair, secondaryPair, new ExchangeRateCalculator.Callback<Double>() {

                @Override
                public void onFail(String errorMessage) {
                    // A rate failure drops the whole selection and refreshes the pickers.
                    resetSelection(true);
                }

                @Override
                public void onData(Double response) {
                    AlertCallbackFailure();
                }

                @Override
                public void onComplete() {
                    AlertCallbackFailure();
                }

                // Forwards to alertCallback.onFailure if it is set, the same hook refreshViews
                // uses to redraw.
                private void AlertCallbackFailure() {
                    if (alertCallback != null) {
                        alertCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Chooses pairs only when both instruments are in their maps and pairs are loaded.
     * matchDirection(from, to) returning TRUE marks a primary pair, FALSE a secondary one, and
     * null skips the pair; a later match replaces an earlier one of the same kind.
     */
    public final void selectPrimaryPairs() {
        primaryPair = null;
        secondaryPair = null;
        if (fromInstrument != null && positiveBalances.containsKey(fromInstrument.getName()) && toInstrument != null && negativeBalances.containsKey(toInstrument.getName()) && matchingPairs != null) {
            Iterator iterator = matchingPairs.iterator();

            while (iterator.hasNext()) {
                Object next = iterator.next();
                CurrencyPair matchingPair = (CurrencyPair) next;
                Boolean isPrimary = matchingPair.matchDirection(fromInstrument.getName(), toInstrument.getName());
                if (isPrimary != null) {
                    if (isPrimary) {
                        primaryPair = matchingPair;
                    } else {
                        secondaryPair = matchingPair;
                    }
                }
            }
        }
    }

    public void setModifyOrder(boolean modifyOrder) {
        this.modifyOrder = modifyOrder;
    }

    public void requestImpactPreview() {
        clearImpact();
        // When logged out or not ready, only the old impact is cleared and no callback runs.
        if (Control.getInstance().isLoggedIn() && isReadyToConvert()) {
            OrderPreviewSession request = new OrderPreviewSession();
            // The request is marked with type C and carries the same order that transmitOrder
            // would send.
            request.addField(AlertFieldIds.TYPE.withValue("C"));
            buildConverterOrder().serializeTo(request);

            OrderPreviewPresenter mgr = new OrderPreviewPresenter(new OrderPreviewCallback() {
                @Override
                public void showPreview(OrderPreviewState orderState) {
                    OrderPreviewSession.ImpactPreviewResponse impact = orderState.resolveOrder();
                    lastImpact = impact;
                    OrderFailResponse failed = impact.getOrderInfo();
                    // Order errors go to previewList before the screen hears of the result.
                    if (failed != null) {
                        List errors = impact.getErrors();
                        previewList(errors, failed);
                    }
                    onImpactPreviewReceived(impact);
                    CommonUtils2.logDebug(impact.toString());
                }

                @Override
                public void onSubmit(String message, OrderFailResponse object) {
                    onImpactPreviewFailed(message);
                    logger().err("ConverterSubscription Impact fail: " + message + (object != null ? ", order reject reason: " + object.getOrderId() : ""));
                }

                @Override
                public void onFailure(String reason) {
                    onImpactPreviewFailed(reason);
                    logger().err("ConverterSubscription Impact failOnTimeout: " + reason);
                }
            });
            // If StringUtils.isNull holds for sendMessage's result, the request counts as unsent
            // and the screen gets a null reason.
            if (StringUtils.isNull(Control.getInstance().sendMessage(request, mgr))) {
                onImpactPreviewFailed(null);
                logger().warning("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }
    }

    public boolean isReadyToConvert() {
        // Both instruments must be chosen and valid, and at least one pair selected.
        return fromInstrument != null && hasValidFromInstrument() && toInstrument != null && hasValidToInstrument()
                && (primaryPair != null || secondaryPair != null);
    }

    /** The record of the active pair, as getRecord. */
    @Override
    public Record createRecord() {
        return getRecord();
    }

    @Override
    public Record getRecord() {
        // No pair id, e.g. before the instruments are ready, means no record.
        String conId = getActivePairId();
        if (StringUtils.isNotNull(conId)) {
            ComboContract contract = new ComboContract(conId);
            return Control.getInstance().getRecord(contract);
        } else {
            return null;
        }
    }

    public OrderPreviewSession.ImpactPreviewResponse getLastImpact() {
        return lastImpact;
    }

    public void transmitOrder() {
        // Refused when logged out, while an earlier transmit still holds the lock, or with no
        // pair.
        if (Control.getInstance().isLoggedIn() && !transmitLock.get() && (primaryPair != null || secondaryPair != null)) {
            // The result text is built from the current amounts before the order is sent.
            resultIntent = buildSubmitIntent();
            transmitLock.set(true);
            OrderSubmitHandler submitHandler = createSubmitHandler();
            {
                Control.getInstance().submitOrder(buildConverterOrder(), submitHandler);
            }
        } else {
            // The lock message is logged for any refusal while logged in, including a missing
            // pair.
            logger().err(Control.getInstance().isLoggedIn() ? "Converter transmit lock not released" : "Converter transmit cannot be done as user is not logged in");
            onTransmitBlocked();
        }
    }

    public boolean isTransmitting() {
        return transmitLock.get();
    }

    @Override
    public void onPreviewSuccess(Long paxPassId, Long paxPassAction, String tempPassToken) {
        // Marked pending first, so the result survives if no activity is bound now; onActivityBind
        // applies it later.
        resultPending = true;
        dismissProgress();
        BaseActivity activity = (BaseActivity) activity();
        if (activity != null) {
            applyResult(activity);
        }
    }

    public void restoreResultIfPending(BaseActivity activity) {
        if (resultPending) {
            applyResult(activity);
        }
    }

    @Override
    public void onActivityBind(Activity activity) {
        restoreResultIfPending((BaseActivity) activity);
    }

    public final void applyResult(BaseActivity activity) {
        // Cleared first so a later bind does not apply the result twice; then RESULT_OK is set
        // with the submit text and the finish state is activated.
        resultPending = false;
        activity.setResult(Activity.RESULT_OK, ConverterSubscription.this.resultIntent);
        ConverterSubscription.this.statusTracker.activate();
    }

    @Override
    public void onFailure() {
    }

    /**
     * The bound screen draws its values again: the balance callback updates the impact, the
     * amounts, the slider and the rate.
     */
    public void refreshViews() {
        FailureCallback callback = alertCallback;
        if (callback != null) {
            callback.onFailure();
        }
    }

    public void clearAlertState() {
        alertState = null;
    }

    /**
     * Returns to the state right after a positions load: no instruments, full from and to picker
     * sets from the two maps, no driving side, and no amounts or pairs. Rate failures pass true so
     * the pickers refresh.
     */
    public void resetSelection(boolean notifyCallbacks) {
        synchronized (this) {
            fromInstrument = null;
            fromPositiveInstruments.clear();
            fromNegativeInstruments.clear();
            fromPositiveInstruments.addAll(positiveBalances.values());
            toInstrument = null;
            toPositiveInstruments.clear();
            toNegativeInstruments.clear();
            toPositiveInstruments.addAll(negativeBalances.values());
        }
        toSideActive = null;
        clearAmounts();
        matchingPairs = null;
        primaryPair = null;
        secondaryPair = null;
        if (notifyCallbacks) {
            runRefreshCallbacks();
        }
    }

    /**
     * Only the amounts are cleared; lastImpact is kept.
     */
    public void clearAmounts() {
        fromAmount = null;
        toAmount = null;
    }

    /**
     * Null with no pair or when not ready. With one pair, its conid. With both, an entered from
     * amount picks the primary pair and anything else the secondary; e.g. both pairs set and only
     * toAmount 500 gives secondaryPair's conid.
     */
    public final String getActivePairId() {
        CurrencyPair mainPair = primaryPair;
        CurrencyPair secondPair = secondaryPair;
        return mainPair == null && secondPair == null ? null : !isReadyToConvert() ? null : (!hasBothPairs() ? (mainPair != null ? mainPair.getConid() : secondPair.getConid())
                : (fromAmount != null ? mainPair.getConid() : secondPair.getConid()));
    }

    /**
     * True only when exactly one pair is chosen and the amount sits on the other side: primary
     * alone with a to amount, or secondary alone with a from amount. With both pairs it is false.
     */
    public boolean hasMirroredAmount() {
        boolean mainMirrored = !hasBothPairs() && primaryPair != null;
        boolean secondMirrored = !hasBothPairs() && secondaryPair != null;
        return mainMirrored && toAmount != null || secondMirrored && fromAmount != null;
    }

    /**
     * The text is the amount, the from name, the TO resource and the to name when fromAmount is
     * set; otherwise the amount, the to name, the FROM resource and the from name. E.g. 100 EUR
     * <TO> USD.
     */
    private Intent buildSubmitIntent() {
        Intent resultIntent = new Intent();

        StringBuilder builder = new StringBuilder();
        if (fromAmount != null) {
            builder.append(NumberUtils.getDecimalFormat().format(fromAmount)).append(" ").append(fromInstrument.getName()).append(" ").append(StringResources.getString(R.string.TO)).append(" ").append(toInstrument.getName());
        } else {
            builder.append(NumberUtils.getDecimalFormat().format(toAmount)).append(" ").append(toInstrument.getName()).append(" ").append(StringResources.getString(R.string.FROM)).append(" ").append(fromInstrument.getName());
        }

        resultIntent.putExtra("order_submit_extra", builder.toString());
        return resultIntent;
    }

    private OrderItem buildConverterOrder() {
        Account account = Control.getInstance().getSelectedAccount();
        String accountCurrency = account != null ? account.getCurrency() : null;

        String conId = getActivePairId();
        // A mirrored amount is not sent as the order amount but as the trailing amount below. E.g.
        // primary pair alone and toAmount 250 give amount null and trailing amount 250.
        Double amount = hasMirroredAmount() ? null : (fromAmount != null ? fromAmount : toAmount);

        // A market DAY order for the active pair, with the side from getSideCode and the current
        // time in milliseconds passed as a string.
        OrderItem order = OrderItem.createOrder(accountCurrency, conId, amount, null, null, null, OrderTypeToken.MARKET, getSideCode(), Double.MAX_VALUE, Double.MAX_VALUE, Long.toString(System.currentTimeMillis()), null, TimeInForce.DAY.getCode(), Boolean.FALSE, null, null,
                Boolean.FALSE, false, account != null ? account.getAccountType() : null);
        if (hasMirroredAmount()) {
            order.setTrailingAmount(fromAmount != null ? fromAmount : toAmount);
        }

        Record record = getRecord();
        if (record != null) {
            order.setOwnerName(record.getName());
        }
        order.setEnabled(modifyOrder);
        // The sequence number is orderId only when modifying; otherwise it is null.
        order.setSequenceNumber(modifyOrder ? orderId : null);
        // Every converter order is hidden and carries the note fxconv.
        order.setHidden(true);
        order.setNotes("fxconv");

        return order;
    }

    @Override
    public Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    /**
     * With both pairs the code is S when fromAmount is set, else B; with one pair it is S when
     * that pair is primary and B when only secondary is set.
     */
    public final char getSideCode() {
        boolean isBuy = hasBothPairs() ? (fromAmount != null) : (primaryPair != null);
        char code;
        if (isBuy) {
            code = 'S';
        } else {
            code = 'B';
        }
        return code;
    }

    public final boolean hasBothPairs() {
        return primaryPair != null && secondaryPair != null;
    }

    public AlertState prepareAlert() {
        // No alert without an active pair or a mirrored amount, or while the converter_alert flag
        // is set.
        if (getActivePair() == null || !hasMirroredAmount() || !isAlertEnabled()) {
            alertState = null;
        } else if (alertState == null || !StringUtils.stringsEqual(alertState.getText(), getActivePairId())) {
            alertState = new AlertState(getActivePairId());
        }
        return alertState;
    }

    public final boolean isAlertEnabled() {
        // Enabled unless the app flag converter_alert is set.
        return !AppFacade.getInstance().isFlagSet("converter_alert");
    }

    public void clearImpact() {
        lastImpact = null;
    }

    public CurrencyPair getActivePair() {
        // Primary wins over secondary; null only when neither is set.
        CurrencyPair mainPair = primaryPair;
        return mainPair == null ? secondaryPair : mainPair;
    }

    public boolean isSameInstrumentsAsPreview() {
        // False without a preview, before both instruments and a pair are ready, or when the
        // preview has no impact currencies.
        if (lastImpact != null && isReadyToConvert() && lastImpact.getImpactCurrencies() != null) {
            boolean res = false;
            OrderPreviewSession.ImpactCurrency impactBase = lastImpact.getImpactCurrencies().getBase();
            OrderPreviewSession.ImpactCurrency impactQuote = lastImpact.getImpactCurrencies().getQuote();
            String fromName = fromInstrument.getName();
            String toName = toInstrument.getName();

            // Matches in either order: from EUR and to USD agree with base EUR and quote USD, and
            // also with base USD and quote EUR.
            res = impactBase != null && impactQuote != null && (StringUtils.stringsEqual(fromName, impactBase.getCurrency()) && StringUtils.stringsEqual(toName, impactQuote.getCurrency()) || StringUtils.stringsEqual(fromName, impactQuote.getCurrency()) && StringUtils.stringsEqual(toName, impactBase.getCurrency()));

            return res;
        } else {
            return false;
        }
    }

    public AlertState getAlertState() {
        return alertState;
    }

    /**
     * Alert state for one pair id, kept in text; the four flags start false and change only
     * through their setters.
     */
    public static class AlertState {

        public String text;

        public boolean shown;
        public boolean confirmed;

        public AlertState(String text) {
            this.text = text;
            shown = false;
            confirmed = false;
        }

        public String getText() {
            return text;
        }

        public void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }

        public boolean isShown() {
            return shown;
        }

        /** The alert shows its whole text. */
        public boolean expanded;
        /** The user closed the alert. */
        public boolean dismissed;

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
        }

        public boolean isDismissed() {
            return dismissed;
        }
    }

    /**
     * Implemented by the screen to redraw a picker; runRefreshCallbacks and loadPairs call
     * onComplete.
     */
    public interface CompletionCallback {
        void onComplete();

        /** The list it shows is drawn again (as onComplete). */
        default void refresh() {
            onComplete();
        }
    }

    /**
     * Used as a redraw hook: refreshViews and the rate data and completion callbacks call
     * onFailure on alertCallback.
     */
    public interface FailureCallback {
        void onFailure();
    }
}
