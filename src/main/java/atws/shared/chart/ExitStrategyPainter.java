/*
 * Bar graph painter that, in exit-strategy mode, fills its two label texts from string resources.
 * It draws a point when paint settings ask to paint everything or canPaint allows it, and it
 * supplies no legend painter.
 */
package atws.shared.chart;

import resources.StringResources;

import app.resources.StringIds;

import app.studies.TradePageCounterItem;
import app.studies.ChartPane;

import chart.ChartPaintSettings;

public class ExitStrategyPainter extends BarGraphPainter {
    public ExitStrategyPainter( TradePageCounterItem cs, boolean isDataSeries, chart.ChartLayer parentLayer, ChartView.Mode mode ) {
        super(cs, isDataSeries, parentLayer);
        if (mode == ChartView.Mode.exitStrategy) {
            getLabels().setTexts(
                    StringResources.getString(StringIds.exitStrategyFirstLabel),
                    StringResources.getString(StringIds.exitStrategySecondLabel));
        }
    }

    @Override
    public boolean shouldDrawPoint( float xPos, ChartPaintSettings cpSettings, ChartPane env ) {
        // isPaintAll short-circuits, so canPaint is not consulted when everything is painted.
        return cpSettings.isPaintAll()
                || canPaint( cpSettings, xPos, env);
    }

    /**
     * The strip shows two rows of labels when both texts are set (exit strategy mode).
     */
    public boolean isDoubleRow() {
        Labels labels = getLabels();
        // In other modes the texts stay as the base painter set them, so this depends on those
        // values.
        return labels.getFirst() != null && labels.getSecond() != null;
    }

    @Override
    public ChartLegendPainter getLabelPainter() {
        return null;
    }
}
