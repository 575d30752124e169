/*
 * Shows a full-screen chart for one contract. It hosts either a TradingView web-app fragment or a
 * native chart fragment in fragment_container. onCreateContent reads the contract details from the
 * launch intent, picks the chart kind with shouldUseTradingView, sends telemetry, and attaches the
 * fragment, reusing one found by tag. The chart subscription is built lazily in getSubscription4,
 * keyed by column, studies flag and symbol, and is reused when an equal key is already registered.
 * Switching chart kind goes through restart, which stores the choice in ConfigStorage and
 * relaunches the same intent. Order edits from chart lines are launched through the switch logic,
 * and new-order launches carry finish_activity so that launchRequestedActivity closes this screen.
 */
package atws.chart;

import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.contract.selection.ContractSelectedParcelable;
import app.feedback.FeedbackClickHandler;
import app.orders.callbacks.PriceChangeCallback;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.base.ChartSubscription.ChartActivityHost;
import atws.shared.chart.ChartCanvas;
import atws.shared.chart.ChartCanvasHolder;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartTraderCallbacks;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ExchangeUtils;
import control.Record;
import control.TradeAction;

import java.util.Collections;
import java.util.List;

import orders.OrderRecord;

import telemetry2.FullChartTelemetryEvent;

import utils.CommonUtils2;

/**
 * The main Activity for making a user full screen chart
 */
public class FullScreenChartActivity extends BaseActivity
        implements ChartSubscription.ChartHost, PriceChangeCallback, ChartActivityHost, ChartCanvasHolder, ChartTraderCallbacks {

    /**
     * Built on the first getSubscription4 call and kept for the life of this instance.
     */
    public FullScreenChartSubscription m_chartSubscription;

    /**
     * Set in onCreateGuarded from the launch intent. It stays null when isAllowedToCreate refuses,
     * and then isPriceSelectMode and isChartTraderAllowed return false and onAttachFragment
     * records nothing.
     */
    public ContractDetailsViewModel mContractDetails;
    /**
     * getChartDelegate and cancelCrosshair check this field before mNativeChartFragment, so it
     * wins if both are set.
     */
    public TradingViewChartWebAppFragment mTradingViewFragment;
    public FullScreenNativeChartFragment mNativeChartFragment;

    public FullScreenChartActivity() {
        // do nothing
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void showTooltip(TextTooltip tooltip, View anchor) {
        // The tooltip is shown after 1000 ms through showTooltipIfAlive, which drops it if the
        // activity was destroyed during the delay.
        getRootView2().postDelayed(() -> showTooltipIfAlive(tooltip, anchor), 1000);
    }

    public final void showTooltipIfAlive(TextTooltip tooltip, View anchor) {
        if (!isDestroyed()) {
            // Calls the base implementation directly, so the tooltip is not posted again through
            // the delayed override.
            super.showTooltip(tooltip, anchor);
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean isFeedbackAllowed() {
        // Tied to CES eligibility through isDeviceAllowed; isImpactIconVisible reuses this result.
        return isDeviceAllowed();
    }

    @Override
    public String getSubscriptionName() {
        return "FullScreenChartActivity";
    }

    @Override
    public ChartSubscription getSubscription2() {
        return getSubscription4().getChartSubscription();
    }

    /** The TradingView chart binds the activity's chart subscription (TradingViewChartWebAppFragment.createSubscription). */
    @Override
    public ChartSubscription getChartSubscription() {
        return getSubscription2();
    }

    @Override
    public ChartCanvas getChartCanvas() {
        // Only the TradingView fragment acts as the chart canvas, so this is null in native mode.
        return mTradingViewFragment;
    }

    @Override
    public boolean shouldShowJaltaVio() {
        // True in native mode and also before any TradingView fragment is attached.
        return mTradingViewFragment == null;
    }

    @Override
    public ActivityChartHelper getChartTraderHelper() {
        return getSubscription4().asChartHelper();
    }

    @Override
    public FeedbackClickHandler createMessageHelper() {
        return new FeedbackClickHandler(this) {
            @Override
            public List<View> getClickableViews() {
                final View feedbackBtn = FullScreenChartActivity.this.findViewById(R.id.impact_feedback_icon);
                // Returns an empty list when the feedback icon is not in the current layout.
                return feedbackBtn != null ? Collections.singletonList(feedbackBtn) : Collections.emptyList();
            }
        };
    }

    @Override
    public boolean isDeviceAllowed() {
        return AllowedFeatures.isCesEligible();
    }

    @Override
    public String getToolbarTitle() {
        return "TradingView Chart";
    }

    @Override
    public void clearSession() {
        // The native fragment calls this when chart loading completes or fails (onBitmapReady2).
        BaseActivity.initNavigationHost();
    }

    @Override
    public RoRwSwitchLogic createSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "FullScreenChartActivity.RoRwSwitchLogic";
            }

            @Override
            public boolean launchRequestedActivity(Activity targetActivity, Intent request) {
                // The finish_activity flag is the one openOrderEdit puts in its extra bundle for
                // new orders only. After a new-order editor opens, this screen closes; when an
                // existing order is modified, it stays open. The method returns true in both
                // cases.
                super.launchRequestedActivity(targetActivity, request);
                boolean finish = request.getBooleanExtra("finish_activity", false);
                if (finish) {
                    FullScreenChartActivity.this.finish();
                }
                return true; // we opened an activity
            }
        };
    }

    @Override
    public void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (!isAllowedToCreate(true)) {
            return;
        }
        // Must run before the fragments are created, because both newInstance calls and
        // isPriceSelectMode read this model.
        mContractDetails = new ContractDetailsViewModel(getIntent());
    }


    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // the base activity calls onCreateContent alone: the contract is read from the intent first
        onCreateGuarded(savedInstanceState);
        disableHeader();
        setContentView(R.layout.full_screen_chart);
        // Price select forces TradingView when the feature is enabled. Otherwise the stored
        // preference decides. For example, with the feature on, no price select and the preference
        // off, the native chart is attached.
        boolean useTradingView = shouldUseTradingView(isPriceSelectMode());
        FullChartTelemetryEvent.sendFullChartTelemetry(useTradingView);
        FragmentManager fm = getSupportFragmentManager();
        if (useTradingView) {
            attachTradingViewFragment(fm);
        } else {
            attachNativeChartFragment(fm);
        }
    }

    /**
     * Saves the requested mode as the restart flag, starts a new instance with the same intent
     * (same contract and price-select extras), then finishes this one.
     */
    public final void restart(boolean tvModeOn) {
        ConfigStorage.instance.setRestartFlag(tvModeOn);
        startActivity(getIntent());
        finish();
    }

    public final void attachTradingViewFragment(final FragmentManager fm) {
        // A fragment restored by the FragmentManager after re-creation is found by its tag and
        // reused, so a second chart is not stacked on it.
        Fragment fragment = fm.findFragmentByTag("TradingViewChartFragment");
        if (fragment instanceof TradingViewChartWebAppFragment) {
            // handled from onAttachFragment()
            mTradingViewFragment = (TradingViewChartWebAppFragment) fragment;
        } else {
            TradingViewChartWebAppFragment newFragment = TradingViewChartWebAppFragment.newInstance(mContractDetails);
            // replace removes whatever chart fragment is already in the container. The field is
            // set right away, although commit is applied asynchronously.
            fm.beginTransaction()
                    .replace(R.id.fragment_container, newFragment, "TradingViewChartFragment")
                    .commit();
            mTradingViewFragment = newFragment;
        }
    }

    public final void attachNativeChartFragment(final FragmentManager fm) {
        // Same lookup by tag as attachTradingViewFragment, so a restored native chart is reused.
        Fragment fragment = fm.findFragmentByTag("NativeChartFragment");
        if (fragment instanceof FullScreenNativeChartFragment) {
            // handled from onAttachFragment()
            mNativeChartFragment = (FullScreenNativeChartFragment) fragment;
        } else {
            FullScreenNativeChartFragment newFragment = FullScreenNativeChartFragment.newInstance(mContractDetails);
            fm.beginTransaction()
                    .replace(R.id.fragment_container, newFragment, "NativeChartFragment")
                    .commit();
            mNativeChartFragment = newFragment;
        }
    }

    /**
     * Example: with the feature disabled, the result is false even in price select. With it
     * enabled, price select alone is enough, regardless of the preference.
     */
    public static boolean shouldUseTradingView(boolean isPriceSelect) {
        return AllowedFeatures.isTradingViewChartEnabled()
                && (isPriceSelect || ConfigStorage.instance.isTradingViewPreferred());
    }

    @Override
    public void onRestartRequested(boolean tvModeOn) {
        restart(tvModeOn);
    }

    /** The TradingView header's switch (TradingViewChartWebAppFragment): hidden while TradingView is forced (price select), as on the native chart's header. */
    @Override
    public boolean isTvModeOn() {
        return isPriceSelectMode();
    }

    @Override
    public boolean isImpactIconVisible() {
        return isFeedbackAllowed();
    }

    /** The TradingView header's switch turned off: asks first, as the native chart's header does (onChartRefresh). */
    @Override
    public void disableTvMode() {
        // Goes through onChartRefresh, which asks the subscription to show the TradingView-off
        // confirmation rather than switching at once.
        onChartRefresh();
    }

    @Override
    public void changeTvMode(boolean tvMode) {
        restart(tvMode);
    }

    /** Whether the chart trader is shown; this screen has no panel of its own for it. */
    public boolean m_chartTraderVisible;

    @Override
    public void hideChartTrader() {
        setChartTraderState(false);
    }

    @Override
    public void showChartTrader() {
        setChartTraderState(true);
    }

    @Override
    public boolean isChartTraderVisible() {
        return m_chartTraderVisible;
    }

    @Override
    public void setChartTraderState(boolean state) {
        m_chartTraderVisible = state;
    }

    @Override
    public boolean isChartTraderAllowed() {
        // False until the contract details are read, and also when creation was refused.
        return mContractDetails != null && ChartDebug.isChartTraderEnabled(mContractDetails.getRecord());
    }

    @Override
    public ActivityChartHelper getChartHelper() {
        return getChartTraderHelper();
    }

    @Override
    public void openOrderEntry(Double price, OrderRecord editOrder, TradeAction tradeAction) {
        openOrderEdit(price, editOrder, tradeAction);
    }

    @Override
    public void onChartDetached() {
        // not needed
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments attached while mContractDetails is still null are not recorded here.
        // attachTradingViewFragment and attachNativeChartFragment pick them up by tag instead.
        if (mContractDetails == null) {
            return;
        }
        if (fragment instanceof TradingViewChartWebAppFragment) {
            mTradingViewFragment = (TradingViewChartWebAppFragment) fragment;
        } else if (fragment instanceof FullScreenNativeChartFragment) {
            mNativeChartFragment = (FullScreenNativeChartFragment) fragment;
        }
    }

    @Override
    @Nullable
    public ChartTraderListener getChartDelegate() {
        if (mTradingViewFragment != null) {
            return mTradingViewFragment.getChartData();
        }
        if (mNativeChartFragment != null) {
            return mNativeChartFragment.getChartDelegate();
        }
        return null;
    }

    @Override
    public FullScreenChartSubscription getSubscription4() {
        // Built once per instance. The key combines the subscription callbacks, the column extra
        // (-1 when absent), the same TradingView choice as onCreateContent as the studies flag,
        // and the symbol name, which is left empty when no contract parcelable was passed.
        if (m_chartSubscription == null) {
            Intent intent = getIntent();
            boolean showStudies = shouldUseTradingView(isPriceSelectMode());
            int column = intent.getIntExtra("atws.contractdetails.index", -1);
            ContractSelectedParcelable parcelable = intent.getParcelableExtra("atws.contractdetails.data");
            FullScreenChartSubscription.ChartKey key = new FullScreenChartSubscription.ChartKey(getSubscriptionCallbacks(),
                    column,
                    showStudies,
                    parcelable != null ? parcelable.getSymbolName() : "");
            FullScreenChartSubscription subscription = (FullScreenChartSubscription) findSubscription(key);
            // Reusing a registered subscription with an equal key keeps its chart state. The
            // price-select flag below is applied only to a newly built one.
            if (subscription != null) {
                m_chartSubscription = subscription;
            } else {
                // Reads the record from a fresh model of the intent rather than mContractDetails,
                // so this also works if called before onCreateGuarded.
                ContractDetailsViewModel model = new ContractDetailsViewModel(getIntent());
                Record record = model.getRecord();
                m_chartSubscription = new FullScreenChartSubscription(record, key);
                boolean priceSelect = intent.getBooleanExtra("atws.chart.price_select", false);
                if (priceSelect) {
                    m_chartSubscription.getChartSubscription().getChartModelObject().setPriceSelect(priceSelect);
                }
            }
        }
        return m_chartSubscription;
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.fullScreenChartSubscription;
    }

    @Override
    public boolean isPriceSelectMode() {
        // Needs both the contract details and the intent extra. The extra defaults to false when
        // absent.
        return mContractDetails != null && getIntent().getBooleanExtra("atws.chart.price_select", false);
    }

    public static Intent createIntent(Activity activity,
                                      boolean priceSelect,
                                      ContractDetailsHost contractDetailsHost,
                                      ContractDetailsViewModel contractDetails) throws PackageManager.NameNotFoundException {
        // The activity class is resolved through a package context for appPackagePrefix.
        // createPackageContext throws NameNotFoundException when that package cannot be found.
        Context packageContext = activity.createPackageContext(BaseUIUtil.appPackagePrefix, 0);
        Intent intent = new Intent(packageContext, FullScreenChartActivity.class);
        if (priceSelect) {
            // Added only when true, since a missing extra already reads as false.
            intent.putExtra("atws.chart.price_select", true);
        }
        ContractDetailsActUtils.putContractDetailsExtras(intent, contractDetailsHost, contractDetails.getContractDetailsData());
        // Contracts on an exchange that ExchangeUtils does not know get the transparent-activity
        // extra.
        if (!ExchangeUtils.isKnownExchange(contractDetails.getRecord().getExchange())) {
            intent.putExtra("atws.activity.transparent", true);
        }
        return intent;
    }

    public static void launch(Activity activity, Record record) {
        // Carries only the contract parcelable: there is no price-select extra, and
        // getSubscription4 falls back to column -1.
        Intent intent = new Intent(activity, FullScreenChartActivity.class);
        ContractSelectedParcelable parcelable = ContractSelectedParcelable.fromRecord(record);
        intent.putExtra("atws.contractdetails.data", parcelable);
        activity.startActivity(intent);
    }

    public void closeChart() {
        // Closes by relaunching with TradingView mode off, not by finishing outright.
        restart(false);
    }

    @Override
    public void onChartRefresh() {
        FullScreenChartSubscription activeSubscription = getSubscription4();
        activeSubscription.showTvOffConfirmation();
    }

    @Override
    public void openOrderEdit(Double newPrice, OrderRecord origOrder, TradeAction newOrderSide) {
        if (ChartDebug.isEnabled()) {
            CommonUtils2.logInfo(" openOrderEditActivity: "
                    + "changedPrice=" + newPrice
                    + "; record=" + origOrder
                    + "; newOrderSide=" + newOrderSide);
        }
        Intent orderEditActivityIntent = null;
        Bundle extraData = new Bundle();
        // A non-null origOrder means an existing order is modified at the new price. Otherwise a
        // new order is built from the contract in the launch intent.
        if (origOrder != null) {
            // modify existing order
            orderEditActivityIntent = BaseOrderEditFragment.createIntentFromOrder(this, origOrder, true, newPrice);
        } else {
            // new order
            Intent intent = getIntent();
            ContractSelectedParcelable selectedParcelable = ContractSelectedParcelable.fromIntent(intent);
            // A null side is sent as the code of TradeAction.UNKNOWN.
            char newOrderSideCode = newOrderSide != null ? newOrderSide.getCode() : TradeAction.UNKNOWN.getCode();
            orderEditActivityIntent = BaseOrderEditFragment.createLaunchIntent(this,
                    true,
                    newPrice,
                    selectedParcelable,
                    newOrderSideCode,
                    null,
                    "ChrtTr",
                    null);
            // see RoRwSwitchLogic
            extraData.putBoolean("finish_activity", true);
        }
        // The launch is deferred through the switch logic. For modifications, extraData stays
        // empty, so this screen is not finished.
        getSwitchLogic().startWhenReadyWithBundle(orderEditActivityIntent, null, extraData);
    }

    public void cancelCrosshair() {
        // Takes the header of the TradingView fragment when present, else the native one, and asks
        // it to re-check its TradingView mode switch. Nothing happens if neither exists.
        ChartHeaderPanel chart = null;
        if (mTradingViewFragment != null) {
            chart = mTradingViewFragment.getChart();
        } else if (mNativeChartFragment != null) {
            chart = mNativeChartFragment.getChartHeader();
        }
        if (chart != null) {
            chart.checkTvModeSwitch();
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle extras) {
        // This dialog id builds the study subscription dialog from extras. Any other id is left to
        // the base class.
        if (dialogId == 86) {
            return ChartUtils.createStudySubscriptionDialog(extras, this);
        } else {
            return super.onCreateDialog(dialogId, extras);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The TradingView chart is reloaded only when the activity is finishing, not on an
        // ordinary pause.
        if (isFinishing()) {
            if (mTradingViewFragment != null) {
                mTradingViewFragment.reloadChart();
            }
        }
    }

    @Override
    public void onPriceChanged(OrderRecord ordr, Double newPrice) {
        // Logs unconditionally, unlike openOrderEdit, and always takes the modify-existing-order
        // path.
        getLogger().log(" openOrderEditActivity: newPrice=" + newPrice + "; order=" + ordr);
        Intent orderEditActivityIntent =
                BaseOrderEditFragment.createIntentFromOrder(this, ordr, true, newPrice);
        getSwitchLogic().startWhenReadyWithBundle(orderEditActivityIntent, null, new Bundle());
    }
}
