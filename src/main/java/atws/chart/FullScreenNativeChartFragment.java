/*
 * Shows the native chart for one contract inside a ChartHost activity. newInstance stores the
 * contract in the arguments, and onCreateGuarded2 rebuilds the record from them. createContentView
 * builds the header panel and finds the chart holder. onViewReady creates a ChartPanel bound to
 * the host's ChartSubscription; after the first layout pass the subscription is started and the
 * chart is sized to the holder. Chart state lives in the host subscription: it is saved in
 * onRefreshed and restored in onResumeGuarded, so it outlives this fragment's views. Header
 * actions, tooltips and order-line drags are forwarded to the host. onDestroyView destroys the
 * panel and clears the view fields.
 */
package atws.chart;

import app.chart.FullScreenNativeChartSubscription;
import app.studies.ChartData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ChartSubscription.ChartHost;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartPaintResult;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineHandler;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.util.ThemeUtils;

import control.Record;
import control.TradeAction;

import java.util.Arrays;

import kotlin.Unit;

import orders.OrderRecord;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import control.RecordListener;

import utils.TwsLocalBroadcastObserver;

/**
 * Native chart page hosted by an activity that implements ChartHost. Chart data, saved
 * state and order editing all go through that host; with any other activity, most calls do
 * nothing.
 */
public class FullScreenNativeChartFragment
        extends BaseFragment<FullScreenNativeChartSubscription>
        implements ChartSubscription.ChartProvider, ChartHeaderPanel.ChartHeaderHost, RecordListener {

    /**
     * Set in createContentView and cleared in onDestroyView. The global-layout callbacks read it
     * through getChartHolder.
     */
    @Nullable
    public ViewGroup chartHolder;
    /**
     * Built in attachChartView and destroyed in onDestroyView. A null value is how onRefreshed and
     * onResumeGuarded tell that the chart is not ready.
     */
    @Nullable
    public ChartPanel chartView;
    /**
     * Exists only when the layout has the header holder view.
     */
    @Nullable
    public ChartHeaderPanel chartHeader;
    /**
     * First read from the arguments, then replaced by each onRecordChanged.
     */
    @Nullable
    public Record contractRecord;

    public FullScreenNativeChartFragment() {
        // default
    }

    /**
     * Stores the conid-exchange string and the contract parcelable. ContractDetailsViewModel(args)
     * rebuilds the details from these in onCreateGuarded2 and createContentView.
     */
    public static FullScreenNativeChartFragment newInstance(@NotNull ContractDetailsViewModel details) {
        Bundle args = new Bundle();
        args.putString("atws.activity.conidExchange", details.getRecord().getConidExchange());
        args.putParcelable("atws.contractdetails.data", details.getContractDetailsData());
        FullScreenNativeChartFragment fragment = new FullScreenNativeChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateGuarded2(@Nullable Bundle savedInstanceState) {
        // requireArguments throws if the fragment was created without arguments, as it would be
        // without newInstance.
        Bundle args = requireArguments();
        ContractDetailsViewModel contractDetails = new ContractDetailsViewModel(args);
        contractRecord = contractDetails.getRecord();
        // Runs after contractRecord is set, because createSubscription passes contractRecord to
        // the new FullScreenNativeChartSubscription.
        getSubscription();
    }

    @NotNull
    @Override
    public View createContentView(LayoutInflater inflater,
                                  @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fullscreen_native_chart, container, false);
        View headerHolder = root.findViewById(R.id.fullscreen_chart_header);
        if (headerHolder != null) {
            Bundle args = requireArguments();
            ContractDetailsViewModel contractDetails = new ContractDetailsViewModel(args);
            chartHeader = new ChartHeaderPanel(headerHolder, this, contractDetails);
            FragmentActivity activity = getActivity();
            if (activity instanceof ChartHost) {
                ChartHost host = (ChartHost) activity;
                // The TradingView switch reflects price-select mode, and the impact icon is always
                // hidden on the native header.
                chartHeader.updateTvModeSwitch(host.isPriceSelectMode());
                chartHeader.setImpactIconVisible(false);
            }
        }
        // requireViewById throws if the layout lacks chart_holder.
        chartHolder = root.requireViewById(R.id.chart_holder);
        return root;
    }

    @Override
    public String getLogTag() {
        return "FullScreenNativeChartFragment";
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // onRefreshed can arrive before attachChartView has created the panel.
        if (chartView == null) {
            return; // not yet initialized
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost host = (ChartHost) activity;
            ChartSubscription chartSubscription = host.getSubscription2();
            // The state is saved into the host subscription, which onResumeGuarded reads back.
            chartView.saveState(chartSubscription.getSavedState());
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (chartView == null) {
            return; // not yet initialized
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost host = (ChartHost) activity;
            // Marks the chart model active before the saved state is restored into the panel.
            host.getSubscription2().getChartModelObject().markActive();
            ChartSubscription chartSubscription = host.getSubscription2();
            chartView.restoreState(chartSubscription.getSavedState());
        }
    }

    @Override
    public void onViewReady(View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        // The panel is built only when the holder exists, the host is a ChartHost and the contract
        // record is known.
        if (chartHolder != null && getActivity() instanceof ChartHost && contractRecord != null) {
            attachChartView();
        }
        // The observer is bound to the view lifecycle, so it ends with the view. Both time zone
        // broadcasts only refresh the header's time zone.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(Arrays.asList(
                        "atws.CHART_TIME_ZONE_SETTING_CHANGED",
                        "atws.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED"
                ), this::onBroadcastReceived)
        );
    }

    private Unit onBroadcastReceived(Context ctx, Intent intent) {
        if (chartHeader != null) {
            chartHeader.updateTimeZone();
        }
        // Returns Unit because the observer takes a Kotlin function.
        return Unit.INSTANCE;
    }

    public final void attachChartView() {
        if (chartHolder == null || contractRecord == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof ChartHost)) {
            return;
        }
        final ChartHost host = (ChartHost) activity;
        FragmentActivity a = getActivity();
        final ChartSubscription chartSubscription = host.getSubscription2();
        final ChartView.Mode mode = chartSubscription.getChartModelObject().getMode();
        // The panel is given the host's subscription and the chart model's current mode.
        chartView = new ChartPanel(a, chartHolder, true, chartSubscription, mode, contractRecord) {
            @Override
            public void onChartRequested() {
                ChartSubscription chartSubscription = getChartOwnerView();
                // When there is no owning subscription, there is nothing to reset.
                if (chartSubscription == null) {
                    return;
                }
                chartSubscription.getChartModelObject().reset();
            }

            @Override
            public void showSettingsDialog() {
                FragmentActivity activity = FullScreenNativeChartFragment.this.getActivity();
                if (activity instanceof ChartHost) {
                    ChartHost host = (ChartHost) activity;
                    ChartSettingsDialog dlg = new ChartSettingsDialog(FullScreenNativeChartFragment.this.getActivity(),
                            this,
                            FullScreenNativeChartFragment.getContractRecord(FullScreenNativeChartFragment.this),
                            host.getChartTraderHelper(),
                            ThemeUtils.isDarkTheme(FullScreenNativeChartFragment.this.getActivity()));
                    dlg.show();
                }
            }

            @Override
            public void onBitmapReady2(ChartData chartData, ChartPaintResult result) {
                super.onBitmapReady2(chartData, result);
                boolean success = result.isCompleted();
                String status = result.getStatusMessage();
                // A status counts as an error only when the paint is not completed, the status is
                // non-null and it does not contain "loading". For example, an incomplete paint
                // with status "loading data" is still in progress. Both the success and the error
                // case clear the host session.
                boolean error = !success && status != null && !status.contains("loading");
                if (success || error) {
                    // loading finished or failed
                    final FragmentActivity activity = FullScreenNativeChartFragment.this.getActivity();
                    if (activity instanceof ChartHost) {
                        ChartHost host = (ChartHost) activity;
                        host.clearSession();
                    }
                }
            }

            @Override
            public void onTraderLineTouch(ChartTraderLine traderLine, MotionEvent event) {
                ChartView chartView = getChartViewInstance();
                // Touch handling is delegated to ChartTraderLineHandler. A changed order line ends
                // in host.openOrderEdit with the new price and side.
                ChartTraderLineHandler.handleTouch(new ChartTraderLineHandler.OrderLineCallback() {
                    @Override
                    public void onOrderLineChanged(Double newPrice,
                                                   OrderRecord origOrder,
                                                   Long origOrderId,
                                                   TradeAction newOrderSide) {
                        if (ChartDebug.isEnabled()) {
                            getLogger().log("openOrderEditActivity: "
                                    + "price=" + newPrice
                                    + "; orderId=" + origOrderId
                                    + "; orderRecord=" + origOrder
                                    + "; newOrderSide=" + newOrderSide);
                        }
                        FragmentActivity activity = FullScreenNativeChartFragment.this.getActivity();
                        if (activity instanceof ChartHost) {
                            ChartHost host = (ChartHost) activity;
                            host.openOrderEdit(newPrice, origOrder, newOrderSide);
                        }
                    }

                    @Override
                    public Context getContext() {
                        return FullScreenNativeChartFragment.this.getContext();
                    }
                }, traderLine, event, chartView);
            }
        };
        // Clicks on the chart panel finish the host activity through onCloseClicked.
        chartView.setClickListener(this::onCloseClicked);
        if (chartHeader != null) {
            // Links the header only when createContentView built one.
            chartView.getChartViewInstance().setHeader(chartHeader);
        }
        chartHolder.addView(chartView.getChartLayout());
        // Waits for a layout pass so the holder has real dimensions. The listener removes itself
        // on its first call, so sizing happens once per attach.
        chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getChartHolder(FullScreenNativeChartFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getChartView(FullScreenNativeChartFragment.this) != null
                        && getActivity() instanceof ChartHost) {
                    getChartHolder(FullScreenNativeChartFragment.this).requestLayout();
                    // applyLayoutSize is posted so that it runs after the requested layout.
                    getChartHolder(FullScreenNativeChartFragment.this).post(this::applyLayoutSize);
                }
            }

            public final void applyLayoutSize() {
                if (getChartView(FullScreenNativeChartFragment.this) != null) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ChartHost) {
                        ChartHost host = (ChartHost) activity;
                        // The host subscription is started before the chart is given the holder's
                        // width and height in pixels.
                        host.getSubscription2().onSubscribe();
                        int width = getChartHolder(FullScreenNativeChartFragment.this).getWidth();
                        int height = getChartHolder(FullScreenNativeChartFragment.this).getHeight();
                        getChartView(FullScreenNativeChartFragment.this).setSize(width, height);
                    }
                }
            }
        });
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return chartView;
    }

    @Override
    public FullScreenNativeChartSubscription createSubscription(BaseSubscription.SubscriptionKey callbacks, Object... extraArgs) {
        // Uses contractRecord as it is at the moment of the call.
        return new FullScreenNativeChartSubscription(callbacks, contractRecord);
    }

    @Override
    public ChartSubscription getChartSubscription() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost host = (ChartHost) activity;
            // Every chart call goes through the host's subscription, not the fragment's own
            // FullScreenNativeChartSubscription.
            return host.getSubscription2();
        }
        // Null when the host is not a ChartHost.
        return null;
    }

    @Override
    public void setTvMode(boolean tvMode) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost hodst = (ChartHost) activity;
            // In FullScreenChartActivity this restarts the activity with the requested mode.
            hodst.onRestartRequested(tvMode);
        }
    }

    public final void onCloseClicked(View view) {
        // Does nothing once the fragment is detached and getActivity returns null.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Nullable
    public ChartHeaderPanel getChartHeader() {
        return chartHeader;
    }

    @Override
    public void showTooltip(TextTooltip tip, View anchor) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost host = (ChartHost) activity;
            host.showTooltip(tip, anchor);
        }
    }

    @Override
    public void onTvModeOff() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChartHost) {
            ChartHost host = (ChartHost) activity;
            // In FullScreenChartActivity this shows the TradingView-off confirmation.
            host.onChartRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chartView != null) {
            // After this, onRefreshed and onResumeGuarded return early until a new view attaches a
            // new panel.
            chartView.destroy();
            chartView = null;
        }
        chartHeader = null;
        chartHolder = null;
    }

    @Override
    public void onRecordChanged(Record r) {
        // The record is kept even while there is no view, so a later attachChartView builds the
        // panel with the newest one.
        contractRecord = r;
        if (chartHeader != null) {
            chartHeader.postRecordUpdate(r);
        }
        if (chartView != null) {
            chartView.onRecordChanged(r);
        }
    }

    /**
     * These static accessors let the anonymous classes in attachChartView read the current field
     * values, including after onDestroyView has cleared them.
     */
    public static Record getContractRecord(FullScreenNativeChartFragment instance) {
        return instance.contractRecord;
    }

    public static ViewGroup getChartHolder(FullScreenNativeChartFragment instance) {
        return instance.chartHolder;
    }

    public static ChartPanel getChartView(FullScreenNativeChartFragment instance) {
        return instance.chartView;
    }
}
