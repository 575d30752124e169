/*
 * Keeps a converter chart bound to the current Record. While the view is started, the chart
 * controller is subscribed to that record; on attach, the host becomes the controller's listener
 * if it is a RecordListener. setRecord swaps the subscription and passes the new symbol to the
 * chart subscription. The nested ConverterChartSubscription stores the chosen bar size in
 * ConfigStorage and builds the chart key from it. setChartController does not subscribe on its
 * own, so set the controller before the record or before the view starts.
 */
package app.currency;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;

import app.contracts.ComboContract;

import control.Record;

import records.OrderDraft;
import control.RecordListener;

import history.TimeSeriesPan;

import java.util.List;

import app.studies.ChartData;
import app.studies.SeriesMode;
import studies.StudyDefinition;

import app.logging.StringUtils;

public class ConverterChartFragmentSubscription extends ActivityChartHelper {

    public OrderDraft chartController;
    public Record record;

    public ConverterChartFragmentSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onDetachSubscription(BaseFragmentHost baseFragmentHost) {
        if (chartController != null) {
            // Cleared before the base detach, so the controller no longer points at the departing
            // host.
            chartController.setListener(null);
        }
        super.onDetachSubscription(baseFragmentHost);
    }

    @Override
    public void onAttachSubscription(BaseFragmentHost baseFragmentHost) {
        // Only hosts that implement RecordListener are wired; the current record, if any, is
        // handed to the controller too.
        if (chartController != null && (baseFragmentHost instanceof RecordListener)) {
            chartController.setListener((RecordListener) baseFragmentHost);
            if (record != null) {
                chartController.setRecord(record);
            }
        }
        super.onAttachSubscription(baseFragmentHost);
    }

    @Override
    public void onStartView() {
        // Subscribes before the base start; onStopView unsubscribes before the base stop.
        attachRecordListener();
        super.onStartView();
    }

    @Override
    public void onStopView() {
        detachRecordListener();
        super.onStopView();
    }

    @Override
    public Subscription createSubscription() {
        return new ConverterChartSubscription(this);
    }

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription) getSubscription();
    }

    public OrderDraft getChartController() {
        return chartController;
    }

    public void setChartController(OrderDraft orderDraft) {
        chartController = orderDraft;
    }

    public void setRecord(Record record) {
        // Setting the same record again does nothing. The record must be non-null, because its key
        // is passed to the chart subscription.
        if (this.record != record) {
            detachRecordListener();
            this.record = record;
            attachRecordListener();
            getChartSubscription().setSymbol(record.getKey(), record);
        }
    }

    public final void attachRecordListener() {
        // Does nothing until both a record and a controller are present.
        if (record != null && chartController != null) {
            record.subscribe(chartController);
        }
    }

    public final void detachRecordListener() {
        if (record != null && chartController != null) {
            record.unsubscribe(chartController);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "ConverterChartFragmentSubscription";
    }

    public static class ConverterChartSubscription extends ChartSubscription {

        public ConverterChartSubscription(ActivityChartHelper activityChartHelper) {
            super(activityChartHelper, true, ChartView.Mode.converter);
        }

        @Override
        public void persistBarSize(String barSize) {
            // Empty bar sizes are never stored, so an earlier stored value is kept.
            if (StringUtils.isNotEmpty(barSize)) {
                ConfigStorage.instance.setConverterChartPeriod(barSize);
            }
        }

        @Override
        public void persistSubscription(ChartData chartData) {
            // Only the bar size of the chart data is persisted.
            String barSize = chartData.getBarSize();
            if (StringUtils.isNotEmpty(barSize)) {
                ConfigStorage.instance.setConverterChartPeriod(barSize);
            }
        }

        @Override
        public String getName() {
            return "ConverterChartSubscription";
        }

        @Override
        public ChartData buildTimeSeriesKey(Record record, ComboContract comboContract) {

            String symbol = record.getSymbol();
            StudyDefinition studyDefinition = record.getStudyDefinition();
            // Studies need both the global setting and support in the record's study definition.
            boolean studiesEnabled = ConfigStorage.instance.isStudiesEnabled() && studyDefinition.isSupported();
            String studyName = studyDefinition.getStudyName(symbol);
            List studyBarSizes = studyDefinition.getBarSizes(symbol);
            String defaultBarSize = ConfigStorage.instance.getConverterChartPeriod();

            // With no stored period, the default is used and stored, so later charts pick it up.
            if (StringUtils.isEmpty(defaultBarSize)) {
                defaultBarSize = ConfigStorage.instance.getDefaultConverterChartPeriod();
                persistBarSize(defaultBarSize);
            }

            // The period is used only if the study offers it; otherwise the last offered bar size
            // is taken. Example: stored B with offered [A, C] gives C; stored A gives A.
            return new ChartData(
                    comboContract, studyName, !StringUtils.isEmpty(defaultBarSize) && studyBarSizes.contains(defaultBarSize) ? defaultBarSize : (String) studyBarSizes.get(studyBarSizes.size() - 1), null, SeriesMode.DEFAULT, null, null, null, Boolean.valueOf(studiesEnabled), ChartUtils.isFeatureEnabled(symbol), TimeSeriesPan.NONE);
        }
    }
}
