package atws.shared.chart;

import app.studies.TradePageCounterItem;

import control.Record;

/**
 * The main painter of the Impact chart: a line over a filled area, green when the series ends at
 * or above where it started and red otherwise.
 */
public class ImpactBarGraphPainter extends ChartAreaLine {
    private final Record m_record;
    private final TradePageCounterItem m_volume;

    public ImpactBarGraphPainter(TradePageCounterItem series, Record record, TradePageCounterItem volume) {
        super(series, false);
        m_record = record;
        m_volume = volume;
    }

    public Record getRecord() {
        return m_record;
    }

    public TradePageCounterItem getVolume() {
        return m_volume;
    }

    @Override
    public void setupPaint(int chartWidth, int chartHeight, int paddingLeft, int paddingRight, float visibleLinesCount) {
        super.setupPaint(chartWidth, chartHeight, paddingLeft, paddingRight, visibleLinesCount);
        TradePageCounterItem series = getSeries();
        if (series.size() > 1) {
            long first = series.valueOf(series.tick(0));
            long last = series.valueOf(series.tick(series.size() - 1));
            linePaint.setColor(last >= first ? getColors().getUpColor() : getColors().getDownColor());
        }
    }
}
