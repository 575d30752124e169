/*
 * Builds a chart series from a parsed TimeSeriesMessage. populate hands counts, limits, options
 * and the session ratio to the base class, then decodes the column layout from the chart key's
 * subscription string, followed by the ";"-separated data rows and the annotations. Column names
 * in m_dataTypes must be filled before rows are parsed, because each row value is stored under the
 * column at the same position. Minute offsets become absolute milliseconds from the base class
 * time origin. A copy constructor re-wraps an existing series under another request status.
 */
package history;

import app.logging.StringSplitter;
import app.logging.StringUtils;
import app.studies.ChartData;
import app.studies.SeriesOptions;
import app.studies.TimeSeriesBase;
import app.studies.ValueRow;
import control.ExchangeUtils;
import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.SplitUtils;
import utils.StringVector;

import java.util.Arrays;
import java.util.List;

public class TimeSeriesData extends TimeSeriesBase
{
    public final PrefixedLogger2 log = new PrefixedLogger2( "35=w TimeSeriesData " +hashCode() + " : ");

    public TimeSeriesData(TimeSeriesMessage response, ChartData key, TimeSeriesManager.RequestStatus requestStatus)
    {
        this(response, key, null, requestStatus);
    }

    public TimeSeriesData(TimeSeriesMessage response, ChartData key, SeriesOptions outOptions, TimeSeriesManager.RequestStatus requestStatus)
    {
        super();
        m_key = key;
        m_requestStatus = requestStatus;

        populate(response, outOptions);
    }

    /**
     * make a copy of timeSeriesData with new requestStatus
     */
    public TimeSeriesData(TimeSeriesData timeSeriesData, TimeSeriesManager.RequestStatus requestStatus)
    {
        super(timeSeriesData);
        // A null status keeps the source's status. The m_dataTypes array reference is shared with
        // the source, not copied.
        if (requestStatus == null)
            requestStatus = timeSeriesData.getStatus(); 
        m_requestStatus = requestStatus;
        m_key= timeSeriesData.getKey();
        m_timePeriod = timeSeriesData.m_timePeriod;
        m_dataTypes = timeSeriesData.m_dataTypes;
        m_panKey = timeSeriesData.m_panKey;
    }

    public static int countSegments (String value)
    {
        int count = 0;
        int posDelimiter = 0;
        if (value != null)
        {
            //correct processing for an empty value (not null, but size == 0)
        	while ((posDelimiter = value.indexOf(";", posDelimiter)) != -1)
            {
                count++;
                posDelimiter++;
            }
        }
        if (count == 0 && StringUtils.isNotEmpty(value)) count = 1;
        return count; 
    }

    public static boolean isNoValue(String value)
    {
        return StringUtils.isEmpty(value) ||
                value.equals("-") ||
                value.equals("n");
    }

    public static double computeSessionRatio (TimeSeriesMessage message, ChartData key, int dataPoints)
    {
    	if ("1d".equals(key.getPeriod()))
    	{
        	Integer duration = message.getSecond(); 
        	Long barLength = message.getLength(); 
        	if (duration != null && barLength != null)
        	{
        		long dayDurationSec = duration*60L; 
        		long dataPointsLengthSec = barLength*dataPoints; 
                CommonUtils2.logInfo("barLength=" + barLength + 
                        ", dataPointsCount=" + dataPoints + 
                        ", dataPointsLengthSec=" + dataPointsLengthSec + 
                        ", tradingDayDuration=" + duration + 
                        ", tradingDayDurationSec=" + dayDurationSec + 
                        ", key=" + key.getKeyId());
        		if (dayDurationSec > dataPointsLengthSec)
        		{
        			return (double) dataPointsLengthSec / (double) dayDurationSec; 
        		}
        	}
    	}
    	return 1.0f;
    }

    // converts an offset in minutes to absolute milliseconds; "no value" markers are kept as is
    public final long toAbsoluteTime (long relativeTime)
    {
        return (Long.MAX_VALUE != relativeTime && -1 != relativeTime) ? getTimeOrigin().getTime() +
        			relativeTime*60000L : relativeTime;
    }

    public void populate (TimeSeriesMessage response, SeriesOptions options)
    {
        int ticks = countSegments(response.getSubtype());
        int studiesCount = countSegments(response.getType());
        long count = response.getCount();
        Integer maxPoints = response.getBarCount();
        List studiesData = response.getStudies();
        List priceDataTypes = response.getDataTypes();
        List priceDataValues = response.getValues();

        // Defaults for missing fields are 100 points, a new SeriesOptions built from the response
        // name, and bar length 0. The row count from countSegments also serves as the data point
        // count for the session ratio.
        super.init(ticks, studiesCount, count, 
        		(maxPoints != null) ? maxPoints.intValue() : 100 , 
        		(options != null) ? options : new SeriesOptions(response.getName()), 
        		(response.getLength() != null) ? response.getLength().longValue() : 0,
        		computeSessionRatio (response, m_key, ticks),
        		m_key.getChartType(),
                response.getKey(),
                studiesData,
                priceDataTypes,
                priceDataValues);
        
        // The columns must exist before parseStudies, which maps each row value by position to
        // m_dataTypes.
        parseDataTypes (getKey().getSubscriptionKey());
        parseStudies(response.getSubtype());
        parseAnnotations(response.getType());
        
        m_timePeriod = response.getInterval();
        m_panKey = response.getDescription();
        
        // getMaxBars carries what fromMessage read from the VERSION field; a value below 2 turns
        // panning off.
        if (response.getMaxBars() != null && response.getMaxBars().intValue() < 2)
        {
            log.write("Pan disabled due msg version " + response.getMaxBars(), true);
            disablePan();
        }
    }

    public void parseDataTypes(String subscriptionKey)
    {
        int posStart = subscriptionKey.indexOf("%");
        int posEqual = subscriptionKey.indexOf("#", posStart);
        String dataTypes = subscriptionKey.substring( posStart, (posEqual == -1) ? subscriptionKey.length() : posEqual);
        StringVector vArgs = SplitUtils.splitToList(dataTypes, "/");

        int argsCount = vArgs.size();
        int offset = 0;
        //add additional 3 rows for possible OHLC type
        m_dataTypes = new String[vArgs.contains("%b") ? argsCount + 3 : argsCount];
        for (int i = 0; i < vArgs.size(); i++)
        {
            String item = vArgs.getString(i);
            if ("%b".equals(item))
            {
                m_dataTypes[i] = "%o";
                m_dataTypes[i+1] = "%c";
                m_dataTypes[i+2] = "%h";
                m_dataTypes[i+3] = "%l";
                offset += 3;
            }
            else
            {
                m_dataTypes[i+offset] = item;
            }
        }
    }

    public boolean isPanEnabled()
    {
        return ExchangeUtils.PAN_KEYS.matches(m_panKey);
    }

    public ChartData getKey()
    {
        return m_key;
    }

    public void parseAnnotations(String data)
    {
        if (data != null)
        {
            StringSplitter ss = new StringSplitter(data, ";");
            while (ss.hasMoreTokens())
            {
                String annotation = ss.nextToken();
                int i0 = annotation.indexOf('/');
                int i1 = annotation.indexOf('/', i0 + 1);
                String shape = annotation.substring(0, i0);
                String color = annotation.substring(i0 + 1, i1);
                long time = toAbsoluteTime(Long.parseLong(annotation.substring(i1 + 1, annotation.length())));
                addAnnotation(shape, color, time);
            }
        }
    }

    public void parseStudies(String ticks)
    {
        if (ticks != null)
        {
            StringSplitter ss = new StringSplitter(ticks, ";");
            while (ss.hasMoreTokens())
            {
                String ticksLine = ss.nextToken();
                StringVector vArgs = SplitUtils.splitToList(ticksLine, "/");
                int length = Math.min(m_dataTypes.length, vArgs.size());
                ValueRow row = new ValueRow();
                for (int j = 0; j < length; j++)
                {
                    long lValue;
                    if (isNoValue(vArgs.getString(j)))
                    {
                        lValue = Long.MAX_VALUE;
                    }
                    else
                    {
                        lValue = Long.parseLong(vArgs.getString(j));
                    }
                    if (StringUtils.isEqual(m_dataTypes[j], "%t"))
                    {
                        lValue = toAbsoluteTime(lValue);
                    }
                    row.put(m_dataTypes[j], lValue);
                }
                addRow(row);
            }
            completeRows();
        }
    }

    @Override
    public String toString()
    {
        return "TimeSeriesData [" +
                "m_timePeriod=" + m_timePeriod +
                ", m_dataTypes=" + Arrays.toString(m_dataTypes)+
                ", m_key=" + m_key +
                "]" + super.toString();
    }

    public TimeSeriesManager.RequestStatus getStatus()
    {
        return m_requestStatus;
    }

    public String getTimePeriod()
    {
        return m_timePeriod;
    }

    public final ChartData m_key;
    /**
     * Period string taken from the response's PERIOD field.
     */
    public String m_timePeriod;
    public final TimeSeriesManager.RequestStatus m_requestStatus;

    /*
     * all data tick types in response: %o, %c, %l ...
     */
    public String[] m_dataTypes;
    
    /**
     * Taken from the DESCRIPTION field; isPanEnabled matches against it.
     */
    public String m_panKey;
}
