package atws.shared.chart;

import app.studies.SeriesMode;

public interface ChartTraderActions {

    SeriesMode getSeriesMode();

    void selectKey(String pKey);

    void update();

    void reset();
}
