/*
 * The account field doubles as the subscription flag: requestPositions subscribes only while it is
 * null, and unsubscribe resets it. Incoming "CP" messages reach handle, which stores the balances
 * and passes them, or an error text, to every listener.
 */
package currency;

import account.Account;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import cash.CashPositionsCommand;

import control.Control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cash balances of the selected account (Currency2 by code), kept up to date while someone
 * listens: the first listener subscribes the "CP" messages, unsubscribe ends them. A listener that
 * comes later gets the last balances at once.
 */
public class CurrencyProvider extends CashPositionsCommand {

    public static final CurrencyProvider INSTANCE = new CurrencyProvider();

    /**
     * Copy-on-write so handle can walk the listeners while other threads add or clear them.
     */
    private final List<BaseCurrencyProvider.BaseCurrencyCallback<? super Map<String, Currency2>>> callbacks = new CopyOnWriteArrayList<>();
    private volatile Map<String, Currency2> positions;
    private Account account;

    public void requestPositions(BaseCurrencyProvider.BaseCurrencyCallback<? super Map<String, Currency2>> callback) {
        boolean subscribe;
        synchronized (this) {
            callbacks.add(callback);
            subscribe = account == null;
            if (subscribe) {
                account = Control.getInstance().getSelectedAccount();
                // Dropped so a new subscription never hands out balances of an earlier one.
                positions = null;
            }
        }
        if (subscribe) {
            Control.getInstance().registerCommand(this);
            String id = Control.getInstance().sendMessage(new CurrencyRequest(CurrencyRequest.CASH_POSITIONS_TYPE, CurrencyRequest.SUBSCRIBE, account));
            // A null id means the subscribe was not sent; the command is unregistered and the
            // state reset so the next call tries again.
            if (id == null) {
                Control.getInstance().unregisterCommand(this);
                synchronized (this) {
                    callbacks.remove(callback);
                    account = null;
                }
                callback.onFail("not connected");
            }
        } else if (positions != null) {
            callback.onData(positions);
        }
    }

    /** Forgets the listeners and ends the subscription. */
    public void unsubscribe() {
        Account subscribed;
        synchronized (this) {
            callbacks.clear();
            subscribed = account;
            account = null;
            positions = null;
        }
        if (subscribed != null) {
            // Unregistered before the unsubscribe goes out, so later "CP" messages are no longer
            // handled.
            Control.getInstance().unregisterCommand(this);
            Control.getInstance().sendMessage(new CurrencyRequest(CurrencyRequest.CASH_POSITIONS_TYPE, CurrencyRequest.UNSUBSCRIBE, subscribed));
        }
    }

    @Override
    public void handle(AlertMessage message) {
        Message2 m = message.getMessage();
        String error = AlertFieldIds.ERROR_TEXT.get(m);
        // An error reaches all listeners but keeps the stored balances.
        if (StringUtils.isNotEmpty(error)) {
            for (BaseCurrencyProvider.BaseCurrencyCallback<? super Map<String, Currency2>> callback : callbacks) {
                callback.onFail(error);
            }
            return;
        }
        Map<String, Currency2> data = Currency2.fromMessage(m);
        // Stored before the fan-out, so a listener that comes later gets these balances at once.
        positions = data;
        for (BaseCurrencyProvider.BaseCurrencyCallback<? super Map<String, Currency2>> callback : callbacks) {
            callback.onData(data);
        }
    }
}
