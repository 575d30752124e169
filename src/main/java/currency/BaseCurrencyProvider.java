package currency;

import account.Account;

import app.fix.LineEntry;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base currency of the selected account and the currency pairs that can be converted. The
 * base currency is asked for once per account; callers that ask while the answer is on its way get
 * the same answer. The answer also lists the currencies of the account.
 */
public class BaseCurrencyProvider {

    public static final BaseCurrencyProvider instance = new BaseCurrencyProvider();

    private final List<BaseCurrencyCallback<? super List<String>>> pending = new ArrayList<>();
    private String accountId;
    private String baseCurrency;
    private List<String> currencies = Collections.emptyList();
    private boolean requested;

    /** The base currency of the account it was last asked for, or null. */
    public synchronized String getBaseCurrency() {
        return baseCurrency;
    }

    public synchronized boolean hasBaseCurrency() {
        return StringUtils.isNotEmpty(baseCurrency);
    }

    /**
     * Gives the currencies of the selected account, with the base currency known by then: at once
     * when they are known for this account, else after asking the server.
     */
    public void requestBaseCurrency(BaseCurrencyCallback<? super List<String>> callback) {
        Account account = Control.getInstance().getSelectedAccount();
        String id = account != null ? account.getAccountId() : null;
        List<String> known = null;
        boolean send = false;
        synchronized (this) {
            if (hasBaseCurrency() && StringUtils.equals(id, accountId)) {
                known = currencies;
            } else {
                if (!StringUtils.equals(id, accountId)) {
                    accountId = id;
                    baseCurrency = null;
                    currencies = Collections.emptyList();
                    requested = false;
                }
                pending.add(callback);
                send = !requested;
                requested = true;
            }
        }
        if (known != null) {
            callback.onData(known);
        } else if (send) {
            final String forAccount = id;
            new CurrencyRequest(CurrencyRequest.BASE_CURRENCY).send(new CurrencyRequest.Reply() {
                @Override
                public void onError(String error) {
                    for (BaseCurrencyCallback<? super List<String>> c : takePending(forAccount, null, null)) {
                        c.onFail(error);
                    }
                }

                @Override
                public void onResult(Message2 message) {
                    List<String> list = new ArrayList<>();
                    for (List<LineEntry> group : CurrencyRequest.groups(message, AlertFieldIds.CURRENCY)) {
                        list.add(AlertFieldIds.CURRENCY.get(group));
                    }
                    for (BaseCurrencyCallback<? super List<String>> c : takePending(forAccount, AlertFieldIds.BASE_CURRENCY.get(message), list)) {
                        c.onData(list);
                    }
                }
            });
        }
    }

    /** Ends the request of the account; its answer is kept only while that account is selected. */
    private synchronized List<BaseCurrencyCallback<? super List<String>>> takePending(String forAccount, String base, List<String> list) {
        if (!StringUtils.equals(forAccount, accountId)) {
            return Collections.emptyList();
        }
        requested = false;
        if (base != null) {
            baseCurrency = base;
            currencies = Collections.unmodifiableList(list);
        }
        List<BaseCurrencyCallback<? super List<String>>> result = new ArrayList<>(pending);
        pending.clear();
        return result;
    }

    /** The pairs (CurrencyPair) in which the currency can be converted. */
    public void requestPairs(String currency, BaseCurrencyCallback<? super List<CurrencyPair>> callback) {
        List<String> one = new ArrayList<>();
        one.add(currency);
        requestPairsForCurrencies(one, callback);
    }

    /** The pairs (CurrencyPair) in which any of the currencies can be converted. */
    public void requestPairsForCurrencies(List currencies, final BaseCurrencyCallback<? super List<CurrencyPair>> callback) {
        CurrencyRequest request = new CurrencyRequest(CurrencyRequest.PAIRS);
        for (Object currency : currencies) {
            request.with(AlertFieldIds.CURRENCY, currency);
        }
        request.send(new CurrencyRequest.Reply() {
            @Override
            public void onError(String error) {
                callback.onFail(error);
            }

            @Override
            public void onResult(Message2 message) {
                callback.onData(CurrencyPair.fromMessage(message));
            }
        });
    }

    /**
     * The answer to a currency request: its data, or the reason it failed. The exchange rate
     * calculator's callback also hears when all the asked rates are in.
     */
    public interface BaseCurrencyCallback<T> {
        void onData(T data);

        void onFail(String reason);
    }
}
