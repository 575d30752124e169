package atws.shared.chart;

import control.Record;
import studies.StudyConfig;

/**
 * Whether studies can be drawn on a record's chart.
 */
public abstract class ChartStudies {

    /**
     * Studies need a chart configuration whose default source price for the record's series
     * supports them.
     */
    public static boolean isSupported(Record record) {
        if (record == null) {
            return false;
        }
        StudyConfig config = record.getStudyConfig();
        return config != null && config.supportsStudies(config.getDefaultSourcePrice(record.getTimeSeriesId()));
    }
}
