/*
 * Shows a price chart inside a contract-details section, sizes it from the surrounding screen
 * layout, and manages an exchange time zone banner and a chart settings dialog. createContentView
 * builds the chart panel and banner, onViewReady sizes the chart after the first layout and
 * listens for a time zone broadcast, onResumeGuarded restarts the chart model and restores its
 * state, onRefreshed saves that state back, and onReleaseResources destroys the panel. The chart
 * field is set to null on release or when the record restricts charts, so every later path checks
 * it first. A tap opens a full-screen chart, and a touch on a trader line opens order edit at the
 * touched price.
 */
package atws.activity.contractdetails4.section.chart;

import app.studies.ChartData;

import resources.StringResources;

import contractdetails.section.ChartSectionSubscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import atws.activity.contractdetails.ContractDetailsHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartPaintResult;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineHandler;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;
import control.FixTagChangesSet;
import control.Record;
import control.TradeAction;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import kotlin.Unit;

import orders.OrderRecord;

import org.json.JSONException;

import utils.OrderUiUtils;
import utils.TwsLocalBroadcastObserver;

import app.mellevo.ExchangeTimeZoneBanner;

import contractdetails.section.ListUtils;

public class ContractDetails4ChartSectionFragment extends ContractDetails4BaseFragment<ChartSectionSubscription> implements ChartSubscription.ChartProvider, ContractDetailsHost, ExchangeTimeZoneBanner.ExchangeTimeZoneBannerListener {
    /**
     * Null before createContentView, after onReleaseResources, and after a restrictChart record
     * update; every method that uses it checks for null first.
     */
    private ChartPanel chart;
    /**
     * Its width drives the chart size, and it is used to post work to the UI thread once layout
     * has run.
     */
    private ViewGroup chartHolder;
    ExchangeTimeZoneBanner timeZoneBanner;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater
                .inflate(R.layout.contract_details_4_chart_section, container, false);

        // This fragment is the banner's listener, so the banner's callbacks arrive in the
        // showTimeZoneSettingsDialog, refreshTimeZoneBannerState, updateTimeZoneBanner and
        // updateUserTimeZoneStorage overrides below.
        timeZoneBanner = new ExchangeTimeZoneBanner(fragmentView.findViewById(R.id.chart_exchange_time_zone_banner), this,
                StringResources.getString(R.string.EXCHANGE_TIME_ZONE_AVAILABLE),
                StringResources.getString(R.string.EXCHANGE_TIME_ZONE_BANNER_DESC),
                StringResources.getString(R.string.TRY_IT_OUT_V2),
                StringResources.getString(R.string.MAYBE_LATER));

        chartHolder = fragmentView.findViewById(R.id.chart_holder);
        final FragmentActivity activity = getActivity();
        // The chart panel is built from the activity, so creation stops here instead of building a
        // panel with no activity.
        if (activity == null) {
            throw new IllegalStateException("Can't init chart. Activity is null");
        }
        chart = new ChartPanel(activity, chartHolder, false, getContractDetailsSubscription(), ChartView.Mode.contractDetails4, getSectionLogic().getRecord()) {

            // A hidden chart can change the space the layout gives it, so sizing runs again;
            // updateChartSizeIfLive skips this if the fragment is not resumed.
            @Override
            public void onChartHidden() {
                scheduleChartSizeUpdate();
            }

            private void scheduleChartSizeUpdate() {
                ContractDetails4ChartSectionFragment.this.updateChartSizeIfLive();
            }

            @Override
            public void onBitmapReady2(ChartData chartData, ChartPaintResult chartPaintResult) {
                super.onBitmapReady2(chartData, chartPaintResult);
                if (chartPaintResult.needsRelayout()) {
                    // re-apply the chart size once the pending layout pass is done
                    ContractDetails4ChartSectionFragment.this.chartHolder.post(this::scheduleChartSizeUpdate);
                }
            }

            @Override
            public void onTraderLineTouch(ChartTraderLine traderLine, MotionEvent e) {
                // The handler gets the live chart view with the line and the touch event; when an
                // order line changes, order edit opens with the price at the touch.
                final ChartView view = getChartViewInstance();
                ChartTraderLineHandler.handleTouch(new ChartTraderLineHandler.OrderLineCallback() {
                    @Override
                    public void onOrderLineChanged(Double priceAtTouch, OrderRecord order, Long lineOrderId, TradeAction action) {
                        openOrderEditFromChartLine(priceAtTouch, order, lineOrderId);
                    }

                    @Override
                    public Context getContext() {
                        return ContractDetails4ChartSectionFragment.this.getContext();
                    }
                },
                traderLine, e, view);
            }
        };
        chartHolder.addView(chart.getChartLayout());

        chart.setClickListener(view -> {
            showFullScreenChart2();
        });

        return fragmentView;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        // The holder's width is zero until layout, so sizing waits for the first global layout
        // pass. The listener removes itself so it runs only once, then it asks for one more layout
        // and sizes the chart 1000 ms later so that ancestor views have measured heights.
        chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The panel may already be released when the first layout arrives.
                if (chart == null) return;
                chartHolder.requestLayout();
                chartHolder.postDelayed(() -> updateChartSizeIfLive(), 1000);
            }
        });
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // The observer is bound to the view lifecycle, so the receiver lives only as long as the
        // view; a user-set chart time zone hides the banner.
        viewLifecycleOwner.getLifecycle().addObserver(new TwsLocalBroadcastObserver(
            ListUtils.asList("atws.CHART_TIME_ZONE_SET_BY_USER"),
            (utils.TwsLocalBroadcastReceiver.IntentCallback) (context, intent) -> onChartTimeZoneSet(context, intent)));
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        final ChartSubscription chartModel = getContractDetailsSubscription();
        if (chartModel != null) {
            if (chart != null) {
                // The model is resumed and unstopped before the panel reads back the bundle that
                // onRefreshed wrote into.
                ChartDebug cm = chartModel.getChartModelObject();
                cm.resume();
                cm.setStopped(false);
                Bundle chartState = chartModel.getSavedState();
                chart.restoreState(chartState);
                // If the feature is allowed, a successful apply is stored in user settings; with
                // no settings instance, applyTimeZone is not called at all because of the
                // short-circuit. If the feature is not allowed, the zone is still applied but
                // nothing is stored.
                if (AllowedFeatures.isChartTimeZoneAllowed()) {
                    PersistentSettings settings = UserPersistentStorage.instance();
                    if (settings != null && chart.applyTimeZone(true)) {
                        settings.setExchangeTimeZoneApplied(true);
                    }
                } else {
                    chart.applyTimeZone(true);
                }
                // A null restrictChart flag counts as false here.
                timeZoneBanner.setVisible(OrderUiUtils.shouldShowTip(Boolean.TRUE.equals(((Record) chartModel.getRecord()).getRestrictChart())));
            }
            // Attaching is posted so it runs after the current UI work; it then sizes the chart
            // against the attached subscription.
            chartHolder.post(() -> onSubscriptionAttached(chartModel));
        }
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return chart;
    }

    @Override
    public void onRefreshed() {
        // Writes panel state into the subscription's own bundle, which onResumeGuarded passes back
        // to restoreState.
        super.onRefreshed();
        final ChartSubscription csm = getContractDetailsSubscription();
        if (chart != null) {
            Bundle chartState = csm.getSavedState();
            chart.saveState(chartState);
        }
    }

    @Override
    public void onReleaseResources() {
        if (chart != null) {
            ActivityStateMask gbm = getModel2();
            chart.destroy();
            // The persistent flag is synced only when the activity is not being recreated.
            if (!gbm.isRecreating()) {
                ChartPanel.syncPersistentFlag(true);
            }
            chart = null;
        }
    }

    @Override
    public void updateRecordView(Record record, FixTagChangesSet tagsSet) {
        if (chart != null) {
            // A restrictChart flag that arrives after the chart was built destroys the panel; from
            // then on record changes and resizes are ignored because chart is null.
            Boolean rrc = record.getRestrictChart();
            if (rrc != null && rrc) {
                getLog().warning("got delayed restrictChart flag - hiding chart");
                chart.destroy();
                chart = null;
            }
        }
        if (chart != null) {
            chart.onRecordChanged(record);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The open settings dialog is kept in a field so a configuration change can refresh its
        // sheet peek.
        if (settingsDialog != null) {
            settingsDialog.refreshSheetPeek();
        }
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        // Dialog id 40 is built here only while a chart exists; otherwise the base class decides.
        // On dismiss the field is cleared and the dialog removed, so the next showDialog builds a
        // fresh one.
        if (dialogId == 40 && chart != null) {
            boolean darkTheme = ThemeUtils.isDarkTheme(activity);
            final ChartSettingsDialog csd = new ChartSettingsDialog(activity, chart, getSectionLogic().getRecord(), (ActivityChartHelper) getSubscription(), darkTheme);
            csd.setOnDismissListener(dialog -> onSettingsDialogDismissed(activity, dialog));
            settingsDialog = csd;
            return csd;
        }
        return super.createDialog(dialogId, args, activity);
    }

    private void onSettingsDialogDismissed(Activity activity, DialogInterface dialog) {
        settingsDialog = null;
        activity.removeDialog(40);
    }

    @Override
    public boolean onDialogAction(int dialogId, Dialog dialog, Bundle changes) {
        // Id 40 is reported as handled even if the dialog is not a ChartSettingsDialog.
        if (dialogId == 40) {
            if (dialog instanceof ChartSettingsDialog) {
                ChartSettingsDialog csd = (ChartSettingsDialog) dialog;
                csd.refreshState();

                // The flag set by showTimeZoneSettingsDialog is removed once read, so
                // openFullChart runs only for that one request and not on later actions with the
                // same bundle.
                if (changes != null && changes.getBoolean("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE", false)) {
                    changes.remove("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE");
                    csd.openFullChart();
                }
            }
            return true;
        }
        return super.onDialogAction(dialogId, dialog, changes);
    }

    /**
     * The chart subscription is nested inside the section subscription.
     */
    private ChartSubscription getContractDetailsSubscription() {
        ChartSectionSubscription model = getSubscription();
        return model.getChartModel();
    }

    private void onSubscriptionAttached(ChartSubscription chartModel) {
        chartModel.onAttach(this);
        updateChartSizeIfLive();
    }

    private void showFullScreenChart2() {
        ActivityStateMask gbm = getModel2();
        getLog().debug(".showFullScreenChart showFullScreenChart() states: " + gbm);
        // Nothing starts while paused. Before launch the persistent flag is synced with false, the
        // opposite of the value used on final release; a NameNotFoundException from building the
        // intent is only logged.
        if (!gbm.isPaused()) {
            if (chart != null) {
                ChartPanel.syncPersistentFlag(false);
            }
            try {
                startActivity(FullScreenChartActivity.createIntent(getActivity(), false, this, getSectionLogic().requireContractDetails()));
            } catch (PackageManager.NameNotFoundException e) {
                getLog().error(".showFullScreenChart error: " + e, e);
            }
        } else {
            getLog().warning(".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
        }
    }

    @Override
    public void showTimeZoneSettingsDialog() {
        // Does nothing without settings or a subscription. Otherwise it marks the banner seen,
        // updates its visibility, and opens dialog 40 with the flag that makes onDialogAction call
        // openFullChart.
        PersistentSettings settings = UserPersistentStorage.instance();
        Subscription subscription = getContractDetailsSubscription();
        if (settings != null && subscription != null) {
            settings.setTimeZoneBannerSeen(true);
            timeZoneBanner.updateVisibility(OrderUiUtils.shouldShowTip(Boolean.TRUE.equals(((Record) subscription.getRecord()).getRestrictChart())));
            final Activity activity = getActivity();
            if (activity != null) {
                Bundle options = new Bundle();
                options.putBoolean("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE", true);
                activity.showDialog(40, options);
            }
        }
    }

    @Override
    public void refreshTimeZoneBannerState() {
        updateTimeZoneBanner();
    }

    @Override
    public void updateTimeZoneBanner() {
        // Same banner handling as showTimeZoneSettingsDialog, without opening the dialog.
        PersistentSettings settings = UserPersistentStorage.instance();
        Subscription subscription = getContractDetailsSubscription();
        if (settings != null && subscription != null) {
            settings.setTimeZoneBannerSeen(true);
            timeZoneBanner.updateVisibility(OrderUiUtils.shouldShowTip(Boolean.TRUE.equals(((Record) subscription.getRecord()).getRestrictChart())));
        }
    }

    @Override
    public void updateUserTimeZoneStorage() {
        PersistentSettings settings = UserPersistentStorage.instance();
        // The banner time is written once; later calls keep the first value. It is stored in
        // milliseconds: epoch seconds times 1000.
        if (settings != null && !settings.isTimeZoneBannerTimeSet()) {
            ZonedDateTime utcZoneDateTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("UTC"));
            settings.setTimeZoneBannerTime(utcZoneDateTime.toEpochSecond() * 1000);
        }
    }

    private void updateChartSizeIfLive() {
        // Sizing touches views and the activity, so it is skipped and logged unless the fragment
        // is resumed, added, not destroyed and still has an activity.
        if (!isResumed() || !isAdded() || isDestroyedFlag() || getActivity() == null) {
            getLog().warning(".updateChartSizeIfLive skipped: isResumed=" + isResumed() + "; isAdded=" + isAdded() + "; isDestroyed=" + isDestroyedFlag() + "; activity=" + getActivity());
        } else {
            updateChartSize();
        }
    }

    private void updateChartSize() {
        if (chart == null) return;
        int width = chartHolder.getWidth();
        getLog().debug(".updateChartSize width=" + width);
        // Height is what the coordinator has left after the app bar (minus a visible market-data
        // holder) and the bottom sheet header. Example: coordinator 2000, app bar 600, market data
        // 200, header 100 gives 2000 - 400 - 100 = 1500.
        View coordinator = BaseUIUtil.findAncestorViewById(chartHolder, R.id.coordinator);
        int availableHeight;
        if (coordinator != null) {
            int cc = coordinator.getMeasuredHeight();
            View appBarLayout = coordinator.findViewById(R.id.appBarLayout);
            if (appBarLayout != null) {
                int appBarMeasuredHeight = appBarLayout.getMeasuredHeight();
                int appBarHeight = appBarLayout.getHeight();
                View bottomSheetHeaderContainer = coordinator.findViewById(R.id.bottom_sheet_header_container);
                if (bottomSheetHeaderContainer != null) {
                    int bshcHeight = bottomSheetHeaderContainer.getMeasuredHeight();
                    View pricePanel = coordinator.findViewById(R.id.pricePanel);
                    if (pricePanel != null) {
                        int pricePanelHeight = pricePanel.getMeasuredHeight();
                        View md = pricePanel.findViewById(R.id.mkt_data_holder);
                        if (md != null) {
                            int mktDataHolderHeight = md.getVisibility() == View.VISIBLE ? md.getMeasuredHeight() : 0;
                            availableHeight = cc - (appBarMeasuredHeight - mktDataHolderHeight) - bshcHeight;
                            getLog().debug(".updateChartSize  availableHeight=" + availableHeight + " : coordinatorHeight=" + cc + " - (appBarMeasuredHeight=" + appBarMeasuredHeight + " - mktDataHolderHeight=" + mktDataHolderHeight + ") - bottomSheetHeaderContainerHeight=" + bshcHeight + ";  appBarHeight=" + appBarHeight + "; pricePanelHeight=" + pricePanelHeight);
                            boolean largerCharts = ConfigStorage.instance.isLargerCharts();
                            // Example with width 1080: a space below 270 is replaced by 540 with
                            // larger charts or 270 without. In the example above, 1500 is kept
                            // with larger charts and becomes 750 without.
                            if (availableHeight < width / 4) {
                                int calc_divider = largerCharts ? 2 : 4;
                                availableHeight = width / calc_divider;
                                getLog().debug(".updateChartSize   small availableHeight: largerCharts=" + largerCharts + "; use 1/|" + calc_divider + " of width: " + availableHeight);
                            } else {
                                if (!largerCharts) availableHeight = availableHeight / 2;
                                getLog().debug(".updateChartSize   largerCharts=" + largerCharts + " -> height=" + availableHeight);
                            }
                        } else {
                            // When any of the expected ancestor views is missing, the chart is
                            // square: height equals width.
                            availableHeight = width;
                        }
                    } else {
                        availableHeight = width;
                    }
                } else {
                    availableHeight = width;
                }
            } else {
                availableHeight = width;
            }
        } else {
            availableHeight = width;
        }
        chart.setSize(width, availableHeight);
    }

    private void openOrderEditFromChartLine(Double priceAtTouch, OrderRecord order, Long lineOrderId) {
        // The touch details are logged only when chart debug is on; the line order id is not used
        // beyond this log.
        if (ChartDebug.isDebug()) {
            getLog().debug(".openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + priceAtTouch);
        }
        openOrderEditActivity(order, priceAtTouch);
    }

    public void openOrderEditActivity(OrderRecord order, Double priceAtTouch) {
        final Context context = getContext();
        if (context != null) {
            // The order edit intent carries the touched price; start is handed to
            // getTable().startWhenReady rather than called directly.
            Intent intent = BaseOrderEditFragment.createIntentFromOrder(context, order, Boolean.TRUE, priceAtTouch);
            getTable().startWhenReady(intent);
        } else {
            getLog().warning("openOrderEditActivity ignored - null context");
        }
    }

    /**
     * Returns Unit because the broadcast callback is a Kotlin function type.
     */
    private kotlin.Unit onChartTimeZoneSet(Context context, Intent intent) {
        timeZoneBanner.setVisible(false);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public ChartSectionSubscription createSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic, ContractDetailsViewModel viewModel, Object... additionalParam) {
        // The section descriptor is taken from the logic passed in.
        return new ChartSectionSubscription(key, logic, logic.getSectionDescriptor(), viewModel);
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetails4ChartSectionFragment";
    }

    /**
     * This section ignores loading state.
     */
    @Override
    public void setLoading2(boolean loading) {
        // no-op
    }

    /**
     * Set only when dialog 40 is created and cleared when it is dismissed.
     */
    private ChartSettingsDialog settingsDialog;
}
