/*
 * Actions a chart trader UI can trigger: bar size, settings, panning backward.
 */
package atws.shared.chart;

import app.studies.SeriesMode;

public interface ChartTraderActions {

    SeriesMode getRequestSettings();

    void onBarSizeSelected(String barSize);

    void onSettingsRequested();

    void onPanBackward();
}
