/*
 * Shows the chart of the converter's current currency pair. startChart resolves the pair's record,
 * tears down any previous chart, and places a new ChartPanel in the holder. After the first layout
 * pass it attaches the chart controller, sizes the panel and subscribes the record. The
 * subscription keeps the chart controller and record across fragment re-creation. Record updates
 * go straight to the panel, and the chart height is worked out from the activity's scroll
 * container.
 */
package atws.activity.converter;

import records.OrderDraft;
import control.RecordListener;

import app.contracts.ComboContract;

import app.currency.ConverterChartFragmentSubscription;

import currency.CurrencyPair;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import utils.CommonUtils2;

/**
 * Shows the chart of the selected currency pair in the converter.
 */
public class ConverterChartFragment extends BaseFragment<ConverterChartFragmentSubscription> implements ChartSubscription.ChartProvider, RecordListener {
    public ChartPanel chartView;
    public ViewGroup chartHolder;
    /**
     * The record whose chart is shown. startChart compares it by identity to avoid rebuilding the
     * chart for the same pair.
     */
    public Record currentRecord;

    @Override
    public void onRecordUpdate(Record rcd) {
        // Updates can arrive while no chart exists.
        if (chartView != null) {
            chartView.onRecordChanged(rcd);
        }
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        ConverterChartFragmentSubscription pres = obtainSubscription();
        // The controller is created once per subscription and reused when the fragment is
        // re-created.
        if (pres.getChartController() == null) {
            pres.setChartController(new OrderDraft(this, buildChartConfig()));
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.converter_chart, container, false);
        chartHolder = fragmentLayout.findViewById(R.id.chart_holder);
        return fragmentLayout;
    }

    @Override
    public void onReleaseResources() {
        // The chart is released before the base class frees its own resources.
        releaseChart();
        super.onReleaseResources();
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return chartView;
    }

    @Override
    public ConverterChartFragmentSubscription createPresenter(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return new ConverterChartFragmentSubscription(subscriptionKey);
    }

    /**
     * requestLayout followed by post makes updateChartSize run after the holder has been laid out
     * again.
     */
    public void scheduleSizeUpdate() {
        chartHolder.requestLayout();
        chartHolder.post(this::updateChartSize);
    }

    /**
     * Always requests two fields, and adds two more when chart time zones are allowed.
     */
    public static FlagSet buildChartConfig() {
        final FlagSet fields = new FlagSet(
                MarketDataField.tag15,
                MarketDataField.tag23);
        if (AllowedFeatures.isChartTimeZoneAllowed()) {
            fields.addFlag(MarketDataField.tag617);
            fields.addFlag(MarketDataField.tag18);
        }

        return fields;
    }

    public void startChart(final CurrencyPair pair) {
        CommonUtils2.logInfo("ConverterChartFragment.startChart() acp=" + pair);
        // A null pair just clears the current chart.
        if (pair == null) {
            clearChart();
            return;
        }

        String symbol = pair.getConid();
        final Record rcd = Control.instance().getRecord(new ComboContract(symbol));
        CommonUtils2.logInfo(" record=" + rcd);
        // Control returns the same record object for the same contract, so an unchanged pair
        // returns here without rebuilding.
        if (currentRecord == rcd) {
            return;
        }
        // Unsubscribes the old record and destroys the old panel before the new one is built.
        clearChart();
        this.currentRecord = rcd;
        ConverterChartFragmentSubscription pres = getSubscription();
        pres.setRecord(rcd);
        final ChartSubscription controller = getController();
        chartView = new ChartPanel(getActivity(), chartHolder, false, controller, ChartView.Mode.converter, rcd);

        final View view = chartView.getChartLayout();
        chartHolder.addView(view);

        // The holder has no size until laid out. The listener removes itself first, so it runs
        // only once.
        chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // the chart may have been released before the layout pass
                if (chartView == null) {
                    return;
                }

                chartHolder.requestLayout();
                // Posting runs the setup after the requested layout. chartView is checked again
                // because the chart may have been released in between.
                chartHolder.post(new Runnable() {
                    public void run() {
                        if (null == chartView) {
                            return;
                        }

                        // The controller is attached and the chart sized before the subscription
                        // starts, so the first data lands on a sized chart.
                        ChartSubscription chartController = getController();
                        chartController.onAttach(ConverterChartFragment.this);
                        updateChartSize();
                        chartController.subscribe(currentRecord.getKey(), currentRecord);
                    }
                });
            }
        });
    }

    public void updateChartSize() {
        if (null == chartView) {
            return;
        }

        final int width = chartHolder.getWidth();
        CommonUtils2.logDebug("ConverterChartFragment.updateChartSize chartHolder: width=" + width + "; height="
                + chartHolder.getHeight());

        Activity parent = getActivity();
        // Without the activity's scroll container the chart keeps its current size.
        View layout = parent.findViewById(R.id.ct_scroll);
        if (layout == null) {
            return;
        }
        int scrollHeight = layout.getHeight();
        int disclaimerHeight = layout.findViewById(R.id.disclaimer_text).getHeight();
        int fragmentHeight = layout.findViewById(R.id.converter_chart_fragment).getHeight();
        int sliderHeight = parent.findViewById(R.id.order_edit_buttons).getHeight();


        int height;

        // fragmentHeight is only logged. For example, scroll 1200, disclaimer 100 and button bar
        // 150 give a height of 950.
        height = scrollHeight - disclaimerHeight - sliderHeight;


        CommonUtils2.logDebug(" scrollHeight=" + scrollHeight + "; disclaimerHeight=" + disclaimerHeight
                + "; fragmentHeight=" + fragmentHeight + "; sliderHeight=" + sliderHeight + " => height=" + height);
        chartView.setSize(width, height);
    }

    private void releaseChart() {
        // Views are removed even when no panel exists.
        chartHolder.removeAllViews();

        if (chartView != null) {
            ChartSubscription controller = getController();
            if (controller != null) {
                // onUpdate(this) is called on the controller before the panel is destroyed.
                controller.onUpdate(this);
            }

            chartView.destroy();
            chartView = null;
        }
    }

    private ChartSubscription getController() {
        return getSubscription().getChartSubscription();
    }

    private void clearChart() {
        // The current record is unsubscribed only if a chart was started for it.
        if (currentRecord != null) {
            Subscription controller = getController();
            if (controller != null) {
                controller.unsubscribeInternal(currentRecord.getKey(), true);
            }

            currentRecord = null;
        }
        releaseChart();
    }

    @Override
    public String getSubscriptionName() {
        return "ConverterChartFragment";
    }
}
