/*
 * Chart subscription in post-trade-experience mode that stores neither bar size nor subscription
 * keys and builds its time series key from the record's chart info. For the period it prefers
 * one-minute, then falls back to the last listed period and finally to '1m'.
 */
package app.activity.base;

import app.studies.ChartData;
import app.studies.ChartInfo;
import app.studies.SeriesMode;

import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;

import control.Record;

import history.TimeSeriesPan;

import java.util.List;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.Filter2;
import utils.StringVector;

public class PostTradeExperienceChart extends ChartSubscription {

    /**
     * Accepts only the exact string '1m'; accept casts each item to String before comparing.
     */
    public static Filter2 m_oneMinuteFilter = new Filter2() {
        public boolean isOneMinute(String s) {
            return StringUtils.isEqual("1m", s);
        }

        @Override
        public boolean accept(Object object) {
            return isOneMinute((String) object);
        }
    };


    public PostTradeExperienceChart(ActivityChartHelper controller) {
        super(controller, true, ChartView.Mode.postTradeExperience);
    }

    @Override
    public void persistBarSize(String timeTag) {
    }

    @Override
    public void persistSubscription(ChartData key) {
    }

    @Override
    public String getName() {
        return "PostTradeExperienceChartSubscription";
    }

    @Override
    public ChartData buildTimeSeriesKey(Record rec, ComboContract conid) {
        String exchange = rec.getExchange();
        ChartInfo info = rec.getChartInfo();
        // EMA is enabled only when the config allows it and the chart info has it.
        boolean emaEnabled = ConfigStorage.instance.isEmaEnabled() && info.hasEma();
        String pan = info.getPan(exchange);
        StringVector subscriptionPeriods = info.getPeriods(exchange);
        List<String> oneMinuteTimeSeriesList = BaseUIUtil.filterItems(subscriptionPeriods, m_oneMinuteFilter);
        // Example: periods 5m, 1m, 1h give '1m'; periods 5m, 1h give '1h', the last one; no
        // periods give '1m'.
        String timePeriod = !CommonUtils2.isCollectionEmpty(oneMinuteTimeSeriesList) ? oneMinuteTimeSeriesList.get(0) : (!CommonUtils2.isCollectionEmpty(subscriptionPeriods) ? subscriptionPeriods.getString(subscriptionPeriods.size() - 1) : "1m");
        // The remaining key parts are null, with the default series mode, feature support taken
        // from the exchange, and no pan.
        return new ChartData(conid, pan, timePeriod, null, SeriesMode.DEFAULT, null, null, null, emaEnabled, ChartUtils.isFeatureEnabled(exchange), TimeSeriesPan.NONE);
    }

}
