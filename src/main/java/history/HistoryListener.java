/*
 * Callback for chart loads, which gets either the series data or an error text for a chart key.
 */
package history;

import app.studies.ChartData;

public interface HistoryListener
{
	/**
	 * TimeSeriesManager passes null as rawKey when an error is replayed from its cache or when the
	 * failed request was not a pan request.
	 */
	void onError( ChartData key, ChartData rawKey, String msg );
	
	void onData( ChartData key, TimeSeriesData rawData );
}
