package orders.view;

import account.Account;
import account.AccountFilter;

import atws.activity.base.BaseFragmentHost;
import atws.activity.trades.BaseTradesFragment;
import atws.activity.trades.TradeFilterListener;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import control.Control;

import app.base3.UpperCaseKey;

/**
 * Handles Trades subscription.
 */
public abstract class TradesSubscription extends StateBoundSubscription implements TradeFilterListener {

    /**
     * Current filter. Subclasses compare against it in applyFilter to decide whether anything
     * changed.
     */
    public UpperCaseKey m_filter;

    public TradesSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public UpperCaseKey getFilter() {
        return m_filter;
    }

    public void setFilter(UpperCaseKey filter) {
        m_filter = filter;
    }

    /**
     * Kept in a field so the same instance is passed to both add and removeAccountListener. A
     * fresh lambda at removal would not match.
     */
    public final AccountFilter tradesListener = updatedAccount -> onAccountUpdate(updatedAccount);

    @Override
    public void subscribe() {
        super.subscribe();
        control.Control.getInstance().addAccountListener(tradesListener);
        BaseFragmentHost fragmentHost = getFragmentHost();
        // Feature listeners are registered only for trades fragment hosts; other hosts get only
        // the account listener.
        if (fragmentHost instanceof BaseTradesFragment) {
            ((BaseTradesFragment) fragmentHost).registerFeatureListener();
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        control.Control.getInstance().removeAccountListener(tradesListener);
    }

    /**
     * Any account update causes a full refresh. The account argument itself is not used.
     */
    public final void onAccountUpdate(Account updatedAccount) {
        refresh();
    }

    /**
     * Requests the trades again: the subscription is dropped and made anew.
     */
    public void refresh() {
        resubscribe();
    }

    /** The user picked a filter; true when it changed. By default it is applied. */
    public boolean onFilterSelected(UpperCaseKey key, boolean mutateTabTitle) {
        return applyFilter(key, mutateTabTitle);
    }

    /** The filter the user selected (as getFilter). */
    public UpperCaseKey getSelectedFilter() {
        return getFilter();
    }

    /** The trades are no longer asked for. */
    public void onClose() {
        setActive(false);
    }

    /** A resubscribe that was asked for while no screen was bound; it runs when one binds. */
    public boolean m_resubscribePending;

    public void subscribeDeferred(boolean pending) {
        m_resubscribePending = pending;
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost host) {
        super.onFragmentAttached(host);
        if (m_resubscribePending) {
            m_resubscribePending = false;
            resubscribe();
        }
    }

    /** The trades are asked for again: now when a screen is bound, else when one binds. */
    public void reload(boolean deferred) {
        if (deferred || !isAttached()) {
            subscribeDeferred(true);
        } else {
            resubscribe();
        }
    }

    /** The filter the shown trades are filtered by. */
    public UpperCaseKey getDisplayFilter() {
        return getFilter();
    }

    /** Filters the shown trades; true when the filter changed. */
    public boolean applyDisplayFilter(UpperCaseKey filter, boolean resubscribeIfNeeded) {
        return applyFilter(filter, resubscribeIfNeeded);
    }

    public boolean setDisplayFilter(UpperCaseKey filter, boolean resubscribeIfNeeded) {
        return applyFilter(filter, resubscribeIfNeeded);
    }

    /** The trades screen shows the rows again. */
    public void refreshAdapter() {
        BaseFragmentHost fragmentHost = getFragmentHost();
        if (fragmentHost instanceof BaseTradesFragment) {
            ((BaseTradesFragment) fragmentHost).reloadData();
        }
    }

}
