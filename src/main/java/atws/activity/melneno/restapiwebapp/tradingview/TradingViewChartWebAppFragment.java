/*
 * Shows the TradingView chart web app with an optional chart header panel. Arguments carry the
 * contract's conidExchange, and newInstance also adds the contract details; the subscription and
 * header build a ContractDetailsViewModel from them. Header actions and tooltips go to the host
 * activity when it implements ChartTraderCallbacks. A chart subscription from a ChartCanvasHolder
 * host is bound to each new subscription. Record updates and chart time-zone broadcasts refresh
 * the header.
 */
package atws.activity.melneno.restapiwebapp.tradingview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import atws.activity.base.BaseFragmentLogic;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.chart.ChartHeaderPanel;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartCanvas;
import atws.shared.chart.ChartCanvasHolder;
import atws.shared.chart.ChartTraderCallbacks;
import atws.shared.chart.ChartTraderListener;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import app.orders.callbacks.TradingViewChartSubscription;

import control.Record;

import java.util.Arrays;

import kotlin.Unit;

import org.json.JSONException;

import control.RecordListener;

import utils.FeaturesHelper;
import utils.TwsLocalBroadcastObserver;

import melneno.WebAppType;

public class TradingViewChartWebAppFragment extends RestWebAppFragment<TradingViewChartSubscription> implements ChartHeaderPanel.ChartHeaderHost, RecordListener, ChartCanvas {

    /**
     * Null unless the layout has the header container and the activity implements
     * ChartTraderCallbacks, so every use checks for null.
     */
    public ChartHeaderPanel chartController;

    /**
     * Does nothing when the container lacks the chart frame. The tag lookup stops repeat calls
     * from adding a second fragment, but the frame is made visible each time. Unlike newInstance,
     * only conidExchange goes into the arguments.
     */
    public static void addToContainer(FragmentManager fragmentManager, ViewGroup containerView, ContractDetailsViewModel viewModel) {
        View tvContainer = containerView.findViewById(R.id.trading_view_chart_webapp_frag_container);
        if (tvContainer != null) {
            BaseUIUtil.setVisibleOrGone(tvContainer, true);
            Bundle args = new Bundle();
            Record rec = viewModel.getRecord();
            args.putString("atws.activity.conidExchange", rec.getConidExchange());
            if (fragmentManager.findFragmentByTag("TradingViewChartWebappFragment") == null) {
                fragmentManager.beginTransaction()
                        .add(R.id.trading_view_chart_webapp_frag_container, TradingViewChartWebAppFragment.class, args, "TradingViewChartWebappFragment")
                        .commit();
            }
        }
    }

    public static TradingViewChartWebAppFragment newInstance(ContractDetailsViewModel viewModel) {
        Bundle params = new Bundle();
        Record rec = viewModel.getRecord();
        params.putString("atws.activity.conidExchange", rec.getConidExchange());
        params.putParcelable("atws.contractdetails.data", viewModel.getContractDetailsData());
        TradingViewChartWebAppFragment instance = new TradingViewChartWebAppFragment();
        instance.setArguments(params);
        return instance;
    }

    /**
     * Null when the host is not a ChartCanvasHolder, and also when detached, because getActivity
     * is then null.
     */
    @Override
    public @Nullable ChartSubscription getChartSubscription() {
        FragmentActivity a = getActivity();
        if (a instanceof ChartCanvasHolder) {
            return ((ChartCanvasHolder)a).getChartSubscription();
        }
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tradingview_chart_fullscreen;
    }

    @Override
    public void onRecordUpdated(Record rec) {
        if (chartController != null) {
            chartController.postRecordUpdate(rec);
        }
    }

    /**
     * Returns Unit.INSTANCE to fit the Kotlin function type the observer takes; both watched
     * broadcast actions land here.
     */
    private Unit onChartSettingsChanged(Context context, Intent intent) {
        if (chartController != null) {
            chartController.updateTimeZone();
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // A retained instance survives activity recreation, so chartController and the
        // subscription outlive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public WebAppType getWebAppType() {
        // Checked on each call, so the type follows the current state of the REST API SSO feature
        // flag.
        return FeaturesHelper.instance().isRestApiSsoEnabled() ? WebAppType.RestApi_SSO : WebAppType.RestApi;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        View chartHeaderContainer = view.findViewById(R.id.fullscreen_chart_header);
        if (chartHeaderContainer != null) {
            FragmentActivity a = getActivity();
            if (a instanceof ChartTraderCallbacks) {
                ChartTraderCallbacks chartTraderHandler = (ChartTraderCallbacks)a;
                // The header gets its own view model from the same arguments; requireArguments
                // throws IllegalStateException when none were set.
                chartController = new ChartHeaderPanel(chartHeaderContainer, this, new ContractDetailsViewModel(requireArguments()));
                chartController.updateTvModeSwitch(chartTraderHandler.isTvModeOn());
                chartController.setImpactIconVisible(chartTraderHandler.isImpactIconVisible());
            }
        }
        // Refresh the header's time zone while the view is alive and chart time zone settings change
        LifecycleOwner owner = getViewLifecycleOwner();
        owner.getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Arrays.asList("atws.CHART_TIME_ZONE_SETTING_CHANGED", "atws.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED"),
                this::onChartSettingsChanged)
        );
    }

    /**
     * Creates a new listener on each call rather than caching one.
     */
    public ChartTraderListener getChartData() {
        return getSubscription().createChartListener();
    }

    /**
     * Each of these three callbacks is dropped silently when the host is not a
     * ChartTraderCallbacks.
     */
    @Override
    public void onTvModeOff() {
        FragmentActivity a = getActivity();
        if (a instanceof ChartTraderCallbacks) {
            ((ChartTraderCallbacks)a).disableTvMode();
        }
    }

    @Override
    public void setTvMode(boolean val) {
        FragmentActivity a = getActivity();
        if (a instanceof ChartTraderCallbacks) {
            ((ChartTraderCallbacks)a).changeTvMode(val);
        }
    }

    @Override
    public void showTooltip(TextTooltip tt, View v) {
        FragmentActivity a = getActivity();
        if (a instanceof ChartTraderCallbacks) {
            ((ChartTraderCallbacks)a).showTooltip(tt, v);
        }
    }

    /**
     * The chart subscription is bound only when the host supplies one; otherwise the web app
     * subscription is returned unbound.
     */
    @Override
    public TradingViewChartSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        TradingViewChartSubscription subscription = (TradingViewChartSubscription) super.createSubscription(subscriptionKey, args);
        ChartSubscription chartSub = getChartSubscription();
        if (chartSub != null) {
            subscription.bindChartSubscription(chartSub);
        }
        return subscription;
    }

    public ChartHeaderPanel getChart() {
        return chartController;
    }

    /** The web chart is the chart surface this fragment shows. */
    public ChartCanvas getChartCanvas() {
        return this;
    }

    @Override
    public TradingViewChartSubscription createWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        ContractDetailsViewModel viewModel = new ContractDetailsViewModel(requireArguments());
        return new TradingViewChartSubscription(key, webAppParams, viewModel);
    }

    @Override
    public BaseFragmentLogic createLifecycleHelper() {
        // The fragment is passed twice, as the owner of the inner listener and as its
        // BaseFragmentHost.
        return new FragmentViewCallback(this, this, getViewHost());
    }

    @Override
    public String getLogTag() {
        return "TradingViewChartWebAppFragment";
    }

    /**
     * Reloading only asks the subscription to unsubscribe its orders model; nothing else is reset
     * here.
     */
    public void reloadChart() {
        getSubscription().unsubscribeOrdersModel();
    }
}
