/*
 * Keeps a contract details screen's record listener bound to the current record and fragment, and
 * starts the options permission flow. bindRecord subscribes one reusable OrderDraft wrapper that
 * forwards to whichever listener was last set on it. refreshFragmentBinding rebinds that wrapper
 * to the fragment's secondary listener. When no fragment host exists yet, it raises
 * permissionRequested so that onFragmentReady performs the rebind later. detachRecordListener
 * unsubscribes the wrapper before the base class detaches, and refreshContent hands three
 * DeferredState callbacks to the permissions helper, each of which shows a dialog on a
 * FragmentActivity.
 */
package app.contractdetails.view;

import app.attrs.SubscriptionMgr;

import app.nav.Refreshable;

import records.OrderDraft;

import records.RecordSnapshot;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails2.BaseContractDetailsSubscription;
import atws.impact.contractdetails3.ContractDetailsFragment;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartView;

import contractdetails.bottomsheet.OptionsUserCapabilitiesHelper;

import control.Control;
import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

public class ContractDetailsSubscription3 extends BaseContractDetailsSubscription implements Refreshable {
    /**
     * Set only by bindRecord; the constructor passes its record to the superclass without
     * assigning it here, so this stays null until the first bindRecord and refreshFragmentBinding
     * does nothing before then.
     */
    public Record record;
    // set when the record listener has to be rebound once a fragment host is available
    public final AtomicBoolean permissionRequested = new AtomicBoolean(false);
    /**
     * One wrapper for the object's lifetime: setListener swaps its target, so subscribe and
     * unsubscribe always deal with the same instance.
     */
    public final OrderDraft recordListener = new OrderDraft();

    public ContractDetailsSubscription3(BaseSubscription.SubscriptionKey key, Record record) {
        super(key, record);
        // Registers this instance with SubscriptionMgr as soon as the base subscription is built.
        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Stores the record, points the wrapper at listener and subscribes it. Control pushes a fresh
     * update only when subscribe returns true and refresh is set. In every other case, including a
     * failed subscribe, the wrapper is fed the current record at once. Both calls in this class
     * pass refresh false, so they always take the direct recordChanged path.
     */
    public void bindRecord(final Record record, final RecordSnapshot listener, boolean refresh) {
        this.record = record;
        recordListener.setListener(listener);
        boolean subscribed = record.subscribe(recordListener, true);
        if (subscribed && refresh) {
            Control.getInstance().sendRecordsUpdate(this.record);
        } else {
            recordListener.recordChanged(record);
        }
    }

    /**
     * Accessor used by detachRecordListener; returns null before bindRecord has run.
     */
    public Record getRecord9() {
        return record;
    }

    /**
     * A screen is being opened from the contract details (true) or is back (false): the bound
     * screen shows its loading state meanwhile. Without a bound screen nothing happens.
     */
    public void setChildNavigation(boolean navigating) {
        BaseFragmentHost host = getSavedState();
        if (host != null) {
            host.setLoading(navigating);
        }
    }

    /**
     * For a ContractDetailsFragment the tab is attached with the fragment's primary listener, and
     * a deferred rebind uses its secondary listener. getAndSet reads and clears the flag in one
     * step, so the deferred rebind runs once even if this is called again. Any other fragment gets
     * only the base behaviour.
     */
    @Override
    public void onFragmentReady(BaseFragmentHost host) {
        Fragment fragment = host.getFragment4();
        if (fragment instanceof ContractDetailsFragment) {
            ContractDetailsFragment cd3Fragment = (ContractDetailsFragment) fragment;
            super.attachToTab(host, cd3Fragment.getRecordListener());
            // rebind the record listener if a rebind was deferred while no fragment host was available
            if (permissionRequested.getAndSet(false)) {
                this.bindRecord(record, cd3Fragment.getSecondaryRecordListener(), false);
            }
        } else {
            super.onFragmentReady(host);
        }
    }

    /**
     * Requests options permissions and shows the bottom sheet matching the outcome.
     */
    @Override
    public void refreshContent() {
        // A null saved state makes getHostActivity throw, and the catch turns that into a log line
        // with no dialog; a null activity simply skips the request.
        try {
            BaseFragmentHost fragmentHost = getSavedState();
            AppCompatActivity fragmentHostActivity = (AppCompatActivity) fragmentHost.getHostActivity();
            if (fragmentHostActivity != null) {
                // Each callback is the start method of a fresh DeferredState: two show the promo
                // dialog for OPTIONS_REQUEST and OPTIONS_PENDING, and the third shows the ad
                // dialog.
                OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(
                        fragmentHostActivity,
                        new OptionsUserCapabilitiesHelper.Callbacks(
                                new OptionPermissionsState(ImpactPromoWebAppType.OPTIONS_REQUEST)::start,
                                new OptionPermissionsState(ImpactPromoWebAppType.OPTIONS_PENDING)::start,
                                (new PromoFallbackState())::start
                        )
                );
            }
        } catch (NullPointerException ex) {
            logger().err("ContractDetailsSubscription3.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    /**
     * Rebinds only once a record has been bound. If the host holds a ContractDetailsFragment, the
     * listener switches to that fragment's secondary listener now. With no host, the flag defers
     * the rebind to onFragmentReady, and a host holding another fragment gets no rebind. The base
     * refresh runs in every case.
     */
    @Override
    public void refreshFragmentBinding() {
        if (record != null) {
            final BaseFragmentHost mainTab = getSavedState();
            if (mainTab != null) {
                final Fragment fragment = mainTab.getFragment4();
                if (fragment instanceof ContractDetailsFragment) {
                    this.bindRecord(record, ((ContractDetailsFragment) fragment).getSecondaryRecordListener(), false);
                }
            } else {
                permissionRequested.set(true);
            }
        }
        super.refreshFragmentBinding();
    }

    /**
     * Unsubscribes the same wrapper instance that bindRecord subscribed, before the base detach
     * runs.
     */
    @Override
    public void detachRecordListener() {
        Record record = getRecord9();
        if (record != null && recordListener != null) {
            record.unsubscribe(recordListener, true); // 解绑数据监听者
        }
        super.detachRecordListener();
    }

    @Override
    public String subscriptionName() {
        return "ContractDetailsSubscription3";
    }

    /**
     * The chart panel runs in impactApp mode and receives this subscription as its owner.
     */
    @Override
    public Subscription createChartPanel() {
        return new ChartSubscription(this, false, ChartView.Mode.impactApp);
    }

    /**
     * Inner class so it can reach the outer logger; on a FragmentActivity it shows the ad dialog
     * through the support fragment manager, otherwise it only logs.
     */
    public class PromoFallbackState extends StateBoundSubscription.DeferredState {
        @Override
        public void performAction(Activity activity) {
            if (activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                OptionsUserCapabilitiesHelper.showAdDialog(fragmentManager);
            } else {
                ContractDetailsSubscription3.this.logger().err("PromoFallbackState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: " + activity);
            }
        }
    }

    /**
     * Works like PromoFallbackState, but shows the promo dialog for the app type given at
     * construction.
     */
    public class OptionPermissionsState extends StateBoundSubscription.DeferredState {
        public final ImpactPromoWebAppType appType;

        public OptionPermissionsState(ImpactPromoWebAppType appType) {
            this.appType = appType;
        }

        @Override
        public void performAction(Activity activity) {
            if (activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                OptionsUserCapabilitiesHelper.showPromoDialog(fragmentManager, appType);
            } else {
                ContractDetailsSubscription3.this.logger().err("OptionPermissionsShowState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: " + activity);
            }
        }
    }
}
