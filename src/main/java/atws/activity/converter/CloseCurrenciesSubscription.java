/*
 * Keeps the currency position list for a close-currencies screen and passes state changes to a
 * listener supplied by the attached fragment. onStartView registers the account listener,
 * refreshes the fragment's views and, for a valid selected account, requests positions from
 * CurrencyProvider; the callback replaces the currency list and tells the listener the data is
 * ready. An account switch clears the filtered list, notifies the listener and resubscribes.
 * onStopView removes the account listener and unsubscribes the provider. The listener is set on
 * fragment attach and cleared on detach, so every use checks it for null first.
 */
package atws.activity.converter;

import currency.BaseCurrencyProvider;
import currency.CurrencyProvider;
import currency.Currency2;

import account.Account;
import account.AccountFilter;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.currency.OrderSubmitActivity;
import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.SmartLogger;

public class CloseCurrenciesSubscription extends BaseSubscription {

    /**
     * Registered in onStartView and removed in onStopView, so account switches are only seen while
     * the view is started. The filtered list belongs to the previous account, so it is dropped
     * before the listener hears of the change.
     */
    public final AccountFilter accountListener = new AccountFilter() {

        @Override
        public void accountSelected(Account selectedAccount) {
            filteredCurrencies = null;
            if (listener != null) {
                listener.onAccountChanged(selectedAccount);
            }
            resubscribe();
        }
    };

    public CloseCurrenciesSubscription(BaseSubscription.SubscriptionKey k) {
        super(k, true);
    }

    public void onActivityAttached(OrderSubmitActivity activity) {
    }

    @Override
    public void onActivityBound(Activity activity) {
        onActivityAttached((OrderSubmitActivity) activity);
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost fragmentHost) {
        // The cast assumes the hosted fragment is a BaseCloseCurrenciesFragment. If the
        // subscription is already running, the fragment is told at once that data is ready, so a
        // fragment attached after loading still shows it.
        listener = ((BaseCloseCurrenciesFragment) fragmentHost.getFragment4()).getListener();
        if (isSubscribed()) {
            listener.onDataReady();
        }
    }

    @Override
    public void onFragmentDetached(BaseFragmentHost fragmentHost) {
        listener = null;
    }

    @Override
    public void onFragmentDestroyed(BaseFragmentHost fragmentHost) {
        // Drops the filtered list with the fragment, so a new fragment starts unfiltered.
        filteredCurrencies = null;
        super.onFragmentDestroyed(fragmentHost);
    }

    public List getCurrencies() {
        return currencies;
    }

    @SuppressWarnings("unchecked")
    public List<Currency2> getFilteredCurrencies() {
        // Unchecked cast of the raw list. It is null until updateFilteredCurrencies is called, and
        // again after an account switch or fragment destroy.
        return (List<Currency2>) filteredCurrencies;
    }

    public void updateFilteredCurrencies(List list) {
        filteredCurrencies = list;
    }

    /**
     * Starts empty and is replaced as a whole, never changed in place, when position data arrives.
     */
    public List currencies = new ArrayList<>();

    private List filteredCurrencies;

    public CloseCurrenciesListener listener;

    /**
     * The account whose currencies were last requested.
     */
    public Account account;

    public void setAccount(Account account) {
        this.account = account;
    }

    public void onActivityStarted(OrderSubmitActivity activity) {
    }

    @Override
    public void onStartView() {
        Control.getInstance().addAccountListener(accountListener);
        Account account = Control.getInstance().getSelectedAccount();

        BaseFragmentHost h = getFragmentHost();
        if (h != null) {
            Fragment f = h.getFragment4();
            if (f instanceof BaseCloseCurrenciesFragment) {
                ((BaseCloseCurrenciesFragment) f).updateViews();
            }
        }

        // Without a valid account no request is made, the loading flag is not set, and the current
        // list stays as it was.
        if (account != null && account.isValid()) {
            setAccount(account);
            if (listener != null) {
                listener.setLoading(true);
            }
            CurrencyProvider.INSTANCE.requestPositions(new BaseCurrencyProvider.BaseCurrencyCallback<Map>() {

                @Override
                public void onFail(String msg) {
                    // On failure the currency list is left unchanged; only the loading indicator
                    // is cleared.
                    SmartLogger.logError("currency data failed to retrieve");
                    if (listener != null) {
                        listener.setLoading(false);
                    }
                }

                @Override
                public void onData(Map data) {
                    onDataLoaded(data);
                }

                public void onDataLoaded(Map map) {
                    // Only the map's values are kept, as a new list. The keys are discarded.
                    currencies = new ArrayList<>(map.values());
                    if (listener != null) {
                        // The listener learns that data is ready before loading is turned off.
                        listener.onDataReady();
                        listener.setLoading(false);
                    }
                }
            });
        }

    }

    @Override
    public void onStopView() {
        Control.getInstance().removeAccountListener(accountListener);
        // Stops the position feed started in onStartView.
        CurrencyProvider.INSTANCE.unsubscribe();
    }

    @Override
    public String getSubscriptionName() {
        return "CloseCurrenciesSubscription";
    }

    public interface CloseCurrenciesListener {

        void setLoading(boolean isLoading);

        void onDataReady();

        void onAccountChanged(Account selectedAccount);
    }

    @Override
    public void onActivityReady(Activity activity) {
        onActivityStarted((OrderSubmitActivity) activity);
    }

}
