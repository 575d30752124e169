/*
 * Keeps a list of trades for the selected account, fed by a position subscription made through the
 * Control singleton. load stores the request. Only when not already subscribed and an account is
 * selected does it clear the list, signal LOADING and send a request that reports to
 * tradesCallback. Each result is merged into the list on the main thread, and listeners then
 * receive UPDATE. unsubscribe replaces the request with an empty one and cleans up once that reply
 * or its error arrives. Subclasses supply the request flags, the error display and main-thread
 * dispatch.
 */
package amc.datamodel.trades;

import app.impact.icons.FlagSet;
import app.impact.icons.TagBitmask;

import account.Account;

import atws.shared.util.ObjectCallback;

import control.Control;
import control.DataCache;

import java.util.ArrayList;
import java.util.List;

import app.trades.ResultListener;
import app.trades.ResultListenerAdapter;
import app.trades.Trade;
import app.trades.TradeResult;

import timing.NamedTask;

import app.market.OrderContract;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

public abstract class TradesDataModel {

    /**
     * Id of the live position request. subscribe cancels it before sending a new one; on the first
     * call it is still null.
     */
    public String subscriptionId;
    /**
     * Set false when a load starts and true once tradesCallback gets a result or an error.
     * isLoading reports this value.
     */
    public boolean loading;
    /**
     * Guards load and unsubscribe, so each sends at most one request until the flag flips.
     */
    public boolean subscribed;

    public OrderContract requestParams;
    /**
     * Raw list holding Trade objects, which are cast on read in hasSellTrades and in the callback.
     */
    public List trades = new ArrayList();

    public final PrefixedLogger2 logger = new PrefixedLogger2("TradesDataModel.");

    public ObjectCallback listener;

    public void setListener(ObjectCallback listener) {
        this.listener = listener;
    }

    public void clear() {
        trades.clear();
        fireTableChanged(TradesUpdateEvents.CLEANUP);
    }

    /**
     * Every event goes through runOnMainThread, so the listener is called on that thread. listener
     * is read when the task runs, not when the event is fired.
     */
    public void fireTableChanged(final TradesUpdateEvents event) {
        runOnMainThread(new NamedTask("TradesTableModel.fireTableChanged()") {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResult(event);
            }
        });
    }

    public abstract void showError(String error);

    public boolean hasSellTrades() {
        for (Object o : trades) {
            Trade trade = (Trade) o;
            if (trade.isZeroCommission() && trade.getLiquidityFlag() == 'S')
                return true;
        }
        return false;
    }

    public abstract FlagSet getRequestType();

    public void load(OrderContract request) {
        requestParams = request;
        if (!subscribed) {
            loading = false;
            clear();

            Account account = getApi().getSelectedAccount();
            if (account != null) {
                // An empty contract stands in for a null request, so the field reads below still
                // have values.
                OrderContract r = requestParams != null ? requestParams : OrderContract.empty();
                fireTableChanged(TradesUpdateEvents.LOADING);
                subscribe(account.getAccountId(), TagBitmask.fromFlags(getRequestType()),
                        r.getType(), r.getNormalizedKey(), r.getCurrency(),  r.getExpiry(), tradesCallback);
                // Set only when an account exists. With no selected account the list is cleared
                // and subscribed stays false, so a later load tries again.
                subscribed = true;
            }
        }
    }

    public List getTrades() {
        return trades;
    }

    public static Control getApi() {
        return Control.instance();
    }

    public final void subscribe(String accountId, TagBitmask positionsNti, int type,
                           String symbol, String secType, long time,
                           ResultListener callback) {
        // Cancelling first keeps at most one request per model live.
        getApi().cancelSubscription(subscriptionId);
        subscriptionId = getApi().sendPositionRequest(accountId, positionsNti,
                type, symbol, secType, time, callback);
    }

    public void unsubscribe() {
        if (subscribed) {
            // Sends an empty request in place of the current one: no account, an empty bitmask and
            // Long.MAX_VALUE as time. subscribed is cleared at once, while cleanup waits for the
            // reply.
            subscribe(null, TagBitmask.EMPTY, 0, null, null, Long.MAX_VALUE,  new ResultListener() {
                public void onResult(TradeResult tr) {
                    if (logger.isVerbose())
                        logger.logDebug("requestTrades.unsubscribe.OK: " + tr);
                    loading = false;
                    cleanUp();
                }

                public void onError(String error) {
                    loading = false;
                    cleanUp();
                    error = "unsubscribeTrades.fail: " + error;
                    logger.logWarning(error);
                    showError(error);
                }

                // Runs on success and on failure alike, dropping the subscription id and
                // installing an adapter with a null listener.
                public final void cleanUp() {
                    getApi().cancelSubscription(subscriptionId);
                    subscriptionId = null;
                    getApi().setSubscription(new ResultListenerAdapter(null));
                }
            });
            subscribed = false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public enum TradesUpdateEvents {
        CLEANUP,
        UPDATE,
        LOADING

    }

    public abstract void runOnMainThread(Runnable runnable);

    public final ResultListener tradesCallback = new ResultListener() {
        public void onResult(final TradeResult tr) {
            if (logger.isVerbose())
                logger.logDebug("requestTrades.OK: " + tr);

            runOnMainThread(new NamedTask("TradesTableModel.onTrades") {
                @Override
                public void run() {
                    // A rejected result replaces the whole list and marks the trades cache dirty.
                    // Any other result is merged: trades equal to one already held update it in
                    // place, and new ones are appended after the loop.
                    boolean isRejected = tr.isRejected();
                    List received = tr.getTrades();
                    if (isRejected) {
                        trades.clear();
                        trades.addAll(received);
                        DataCache.instance().markDirty("trades");
                    } else {
                        List<Trade> toAdd = new ArrayList<Trade>();
                        for (Trade t : (List<Trade>)received) {
                            // Matching uses Trade.equals. New trades are collected first and
                            // appended only after every received trade has been checked.
                            int index = trades.indexOf(t);
                            if (index < 0) {
                                toAdd.add(t);
                            } else {
                                Trade trade =  (Trade)trades.get(index);
                                if (trade != null) {
                                    trade.update(t);
                                }
                            }
                        }
                        if (!CommonUtils2.isCollectionEmpty(toAdd))
                            trades.addAll(toAdd);
                    }
                    loading = true;
                    fireTableChanged(TradesUpdateEvents.UPDATE);
                }
            });
        }

        // Errors are logged and shown, but the list is left as it is and no event is fired.
        public void onError(String error) {
            loading = true;
            error = "requestTrades.fail: " + error;
            logger.logError(error);
            showError(error);
        }
    };

}
