/*
 * Builds outgoing FIX messages of type "w" that ask for a chart's time series, filling fields from
 * a ChartData key and the requesting widget. Also builds the subscription key string whose column
 * list TimeSeriesData.parseDataTypes later reads back.
 */
package history;

import app.fix.FixMessage;
import app.logging.StringUtils;
import app.studies.ChartData;
import app.studies.SeriesMode;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

import java.util.List;

public class TimeSeriesRequest extends FixMessage
{
    public TimeSeriesRequest()
    {
        super("w");
    }

    public static TimeSeriesRequest createRequest()
    {
        TimeSeriesRequest result = new TimeSeriesRequest();
        result.addNewId();
        return result;
    }

    public static TimeSeriesRequest buildRequest(ChartData key, SourceWidget sourceWidget, int maxPoints)
    {
    	return buildRequestWithDate(key, sourceWidget, maxPoints, null);
    }
    
    public static TimeSeriesRequest buildRequestWithDate(ChartData key, SourceWidget sourceWidget, int maxPoints, String date)
    {
        TimeSeriesRequest result = new TimeSeriesRequest();
        result.addNewId();
        result.addField(AlertFieldIds.REQUEST_ID.of(sourceWidget.reqId()));
        result.addField(AlertFieldIds.CONTRACT_ID.of(key.getContract().getId()));
        if (key.getPeriod() != null)
            result.addField(AlertFieldIds.PERIOD.of(key.getPeriod()));
        if (key.getSource() != null)
            result.addField(AlertFieldIds.SOURCE.of(key.getSource()));
        else if (key.getMode() == SeriesMode.LAST)
            result.addField(AlertFieldIds.SOURCE.of("l"));
        if (key.getPanState().isPan())
        {
        	if (!StringUtils.isEmpty(date))
        	{
        		result.addField(AlertFieldIds.DIRECTION.of(key.getPanState().directionKey()));
        		result.addField(AlertFieldIds.DATE.of(date));
        	}
        	else
        	{
        		CommonUtils2.logError("Attempt to pan without date value! key:" + key);
        	}
        }
        result.addField(AlertFieldIds.SUBSCRIPTION_KEY.of(key.getSubscriptionKey()));
        if (key.getParams() != null)
        {
            result.addField(AlertFieldIds.PARAMS.ofValue(key.getParams()));
        }
        if (maxPoints > 0)
            result.addField(AlertFieldIds.MAX_POINTS.of(maxPoints));
        int minutes = key.getMinutes();
        if (minutes > 0)
            result.addField(AlertFieldIds.MINUTES.of(minutes));

        List args = key.getStudyNames();
        if (args != null)
        {
            int max = args.size();
            for (int i = 0; i < max; i++)
            {
                String arg = (String) args.get(i);
                result.addField(AlertFieldIds.STUDY_NAME.of(arg));
            }
        }

        return result;
    }

    public static String buildSubscriptionKey(
        String key
    ,   boolean bBarRatherThanTick
    ,   String[] data
    ,   String[] ticks
    )
    {
        // For example, key "ABC" with bars, data {"v"} and ticks {"x"} gives "#ABC%b/%v/%t#a/x".
        // Without bars the first column is "%c", and %t always ends the column list.
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(key);
        sb.append(bBarRatherThanTick ? "%b" : "%c");
        sb.append('/');
        if (data != null)
        {
            for (int i = 0; i < data.length; ++i)
            {                   
                sb.append('%');
                sb.append(data[i]);
                sb.append('/');
            }
        }
        sb.append("%t");
        sb.append('#');
        sb.append('a');
        if (ticks != null)
        {                                                                
            for (int i = 0; i < ticks.length; ++i)
            {
                sb.append('/');
                sb.append(ticks[i]);
            }
        }
        return sb.toString();
    }
}
