package atws.shared.chart;

import android.graphics.Color;

import app.studies.ValueRow;

import history.TimeSeriesData;

/**
 * Paints the volume of the chart as translucent columns under the main series, lined up with it.
 */
public class AlphaBarGraphPainter extends BarGraphPainter {
    private static final int ALPHA = 0x60;

    public AlphaBarGraphPainter(TimeSeriesData data, boolean settingsDialogMode, BarGraphPainter primaryPainter) {
        super(data.getSecondarySeries(), !settingsDialogMode, primaryPainter);
    }

    @Override
    public int getColor(ValueRow row, boolean prevPoint) {
        int color = super.getColor(row, prevPoint);
        return Color.argb(ALPHA, Color.red(color), Color.green(color), Color.blue(color));
    }
}
