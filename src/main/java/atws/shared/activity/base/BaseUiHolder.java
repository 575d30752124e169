package atws.shared.activity.base;

import atws.shared.chart.ChartModel;

/**
 * A UI holder of a screen with a chart: it keeps the chart model the screen draws.
 */
public class BaseUiHolder implements UiHolder {

    private final ChartModel m_chartModel = new ChartModel();

    public ChartModel chartModel() {
        return m_chartModel;
    }
}
