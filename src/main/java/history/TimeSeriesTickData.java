/*
 * Tick-level variant of TimeSeriesData, always tagged with the TICK request status.
 */
package history;

import app.studies.ChartData;
import app.studies.SeriesOptions;

import java.util.List;

public class TimeSeriesTickData extends TimeSeriesData {
    public TimeSeriesTickData( TimeSeriesMessage response, ChartData key, SeriesOptions options) {
        super( response, key, options, TimeSeriesManager.RequestStatus.TICK);
    }

    @Override
    public void populate(TimeSeriesMessage response, SeriesOptions options) {
        int ticks = countSegments( response.getSubtype());
        int studiesCount = countSegments( response.getType());
        List studiesData = response.getStudies();
        super.init( ticks, studiesCount, Long.MAX_VALUE,
        		100, 
        		options,
        		0, 0, null,
                null,
                studiesData, null, null );
        parseDataTypes (getKey().getSubscriptionKey());
        parseStudies( response.getSubtype());
        parseAnnotations( response.getType());
    }

    @Override
    public String toString() {
        return "TimeSeriesTickData [ m_ticks=" + getTicks()
            + ", m_annotations=" + getAnnotations()
            + ", m_studiesData=" + getStudiesData() + "]";
    }

}
