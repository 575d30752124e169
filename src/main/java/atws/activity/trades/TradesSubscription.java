/*
 * Extends the order-view trades subscription with a trades data model, a stored filter and a
 * LiveData flag for filter changes. The model loads trades for the current filter on start, is
 * cleared when the filter changes, and is unsubscribed on relogin. Its updates are forwarded
 * through onTradesUpdated to a hosting TradesFragment. The model reads the requested fields from
 * tradesData and runs work on the host activity's UI thread, or on the platform UI thread when
 * there is no activity.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ObjectCallback;

import app.logging.StringUtils;

import app.base3.UpperCaseKey;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.market.OrderContract;


public class TradesSubscription extends orders.view.TradesSubscription {

    /**
     * This is the field set the data model reads through getRequestType. setTradesData replaces
     * it.
     */
    public FlagSet tradesData = new FlagSet();
    /**
     * This picks the type filter that applyFilter compares against when it receives null.
     */
    public int filterIndex;

    public TradesSubscription(final BaseSubscription.SubscriptionKey key) {
        super(key);
        // The anonymous model is created by its field initializer before this body runs, so the
        // listener can be attached here. Model events then reach onTradesUpdated.
        tradesDataModel.setListener((ObjectCallback) event -> onTradesUpdated((TradesDataModel.TradesUpdateEvents) event));
    }

    /**
     * The flag starts false. LiveData.setValue must be called on the main thread.
     */
    public final MutableLiveData<Boolean> filterChanged = new MutableLiveData<>(false);

    public void setFilterChanged(boolean value) {
        filterChanged.setValue(value);
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public TradesDataModel tradesDataModel = new TradesDataModel() {
        @Override
        public FlagSet getRequestType() {
            return tradesData;
        }

        @Override
        public void runOnMainThread(final Runnable r) {
            // The platform UI thread is used when there is no host or the host's fragment has no
            // activity.
            final FragmentActivity activity = getHost() == null ? null : getHost().getFragment4().getActivity();
            if (activity == null) {
                BaseTwsPlatform.runOnUiThread(r);
            } else {
                activity.runOnUiThread(r);
            }
        }

        @Override
        public void showError(String errorMsg) {
            final FragmentActivity activity = getHost() == null ? null : getHost().getFragment4().getActivity();
            // Errors are dropped when there is no activity to show the dialog on.
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.CLOSE, (dialog, which) -> {})
                        .create()
                        .show();
            }
        }
    };

    @Override
    public boolean applyFilter(UpperCaseKey contract, boolean resubscribeIfNeeded) {
        getLogger().log("setFilter " + contract + " resubscribeIfNeeded = " + resubscribeIfNeeded);
        final OrderContract filter = (OrderContract) contract;
        // A null filter is compared as the type filter built from filterIndex, e.g. index 2 gives
        // type 1 << 2 = 4; while no filter is stored it is no change. setFilter still stores the
        // argument as given.
        final OrderContract effectiveFilter = filter == null ? OrderContract.ofType(1 << filterIndex) : filter;
        // The filter is unchanged when both filters are null, or when the stored filter equals the
        // effective one.
        boolean oldSame = filter == null && getFilter() == null || StringUtils.equals(getFilter(), effectiveFilter);
        if (!oldSame) {
            setFilter(filter);
            // When attached, it resubscribes at once. Otherwise it falls back to
            // subscribeDeferred.
            if (resubscribeIfNeeded) {
                if (isAttached()) {
                    resubscribe();
                } else {
                    subscribeDeferred(true);
                }
            }
            // The existing rows belong to the old filter, so the model is cleared on every change,
            // even when no resubscribe was requested.
            tradesDataModel.clear();
            // true means the filter changed and the new value is stored, matching the contract of
            // TradeFilterListener.
            return true;
        }
        return false;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    @Override
    public String getSubscriptionName() {
        return "TradesSubscription";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The model loads with whatever filter is stored when the subscription starts.
        tradesDataModel.load(getFilter());
    }

    @Override
    public void onRelogin() {
        super.onRelogin();
        tradesDataModel.unsubscribe();
    }

    @Override
    public void resubscribe() {
        getLogger().log(" resubscribe");
        super.resubscribe();
        final BaseFragmentHost host = getHost();
        final Fragment fragment = host != null ? host.getFragment4() : null;
        // After resubscribing, a hosting TradesFragment reloads its arguments. Other fragment
        // types are left alone.
        if (fragment instanceof TradesFragment) {
            ((TradesFragment) fragment).reloadArguments();
        }
    }

    public final void observeFilterChanged(LifecycleOwner owner, Observer<? super Boolean> observer) {
        filterChanged.observe(owner, observer);
    }

    public TradesDataModel getTradesDataModel() {
        return tradesDataModel;
    }

    @Override
    public OrderContract getFilter() {
        return (OrderContract) super.getFilter();
    }

    @Override
    public OrderContract getDisplayFilter() {
        return getFilter();
    }

    public final void removeFilterObserver(final Observer<? super Boolean> observer) {
        filterChanged.removeObserver(observer);
    }

    public Boolean isFilterChanged() {
        // A null value counts as false.
        return Boolean.TRUE.equals(filterChanged.getValue());
    }

    public final void onTradesUpdated(TradesDataModel.TradesUpdateEvents event) {
        getLogger().log("TradesDataModel.TableChanged");
        final BaseFragmentHost host = getHost();
        final Fragment fragment = host != null ? host.getFragment4() : null;
        // Events are forwarded only when the host's fragment is a TradesFragment, and are dropped
        // otherwise.
        if (fragment instanceof TradesFragment) {
            ((TradesFragment) fragment).onTradesUpdate(event);
        }
    }

    public boolean setTradesData(FlagSet data) {
        FlagSet prevData = tradesData;
        tradesData = data;
        // This returns whether the tags of the new field set differ from the previous one. The new
        // set is stored either way.
        return MarketDataField.tagsDiffer(prevData, tradesData);
    }
}
