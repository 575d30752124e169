/*
 * Holds the fields of one time series response as immutable values, built from an alert message in
 * two forms. fromMessage reads the full set of header, price rule and study fields. fromPanMessage
 * reads only what a pan response carries and leaves the rest null. Both use parseStudyList, which
 * groups study and line entries from the message body into StudyData objects. The constructor
 * takes its arguments by position, and several field names differ from the parameter names, so go
 * by the assignments.
 */
package history;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixIntMap;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import control.PriceRule;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeSeriesMessage
{
	/**
	 * Tag ids passed to AlertUtils.parseGroups: study and line names for parseStudyList, header
	 * values for the header pairs read in fromMessage.
	 */
	public static final int[] studyDataTags = new int[] {AlertFieldIds.STUDY_NAME.getId(), AlertFieldIds.LINE_NAME.getId()};
	public static final int[] studyHeaderTags = new int[] {AlertFieldIds.HEADER_VALUE.getId()};

	public static TimeSeriesMessage fromMessage(AlertMessage alertMessage)
	{
		Message2 message = alertMessage.getMessage();

		String ticker = AlertFieldIds.TICKER.get(message);
		String wsName = AlertFieldIds.WS_NAME.get(message);
		Integer bars = AlertFieldIds.BARS.get(message);
		Integer maxBars = AlertFieldIds.MAX_BARS.get(message);
		String name = AlertFieldIds.NAME.get(message);
		String title = AlertFieldIds.TITLE.get(message);
		String label = AlertFieldIds.LABEL.get(message);
		
		String dataChars = AlertFieldIds.DATA.get(message);
		String annotationsChars = AlertFieldIds.ANNOTATIONS.get(message);

		String period = AlertFieldIds.PERIOD.get(message);
		Long length = AlertFieldIds.BAR_LENGTH.get(message);
		String description = AlertFieldIds.DESCRIPTION.get(message);
		Integer second = AlertFieldIds.SECOND.get(message), first = AlertFieldIds.FIRST.get(message);
		Integer priceParsingRule = AlertFieldIds.PRICE_PARSING_RULE.get(message);
		String priceFormatOverride = AlertFieldIds.PRICE_FORMAT_OVERRIDE.get(message);
		String panKey = AlertFieldIds.PAN_KEY.get(message);
		String value = AlertFieldIds.VALUE.get(message);
		Integer version = AlertFieldIds.VERSION.get(message);

		List dataTypes = null;
		List values = null;
		String alertKey = alertMessage.getBody();
		// Header groups with both a name and a value become parallel entries in dataTypes and
		// values. The lists are created only on the first such pair, so both stay null when none
		// qualify.
		List lst = AlertUtils.parseGroups(studyHeaderTags, alertKey);
		int cnt = lst.size();
		for (int i = 0; i < cnt; i++)
		{
			FixIntMap headerMessage = (Message2) lst.get(i);
			String studyName = headerMessage.getString(AlertFieldIds.HEADER_NAME.getId());
			String value2 = headerMessage.getString(AlertFieldIds.HEADER_VALUE.getId());
			
			if (StringUtils.isNotEmpty(studyName) && StringUtils.isNotEmpty(value2))
			{
				if (dataTypes == null)
				{
					dataTypes = new ArrayList(cnt);
				}
				if (values == null)
				{
					values = new ArrayList(cnt);
				}
				dataTypes.add(studyName);
				values.add(value2);
			}
		}

		// A price rule is built only when both the rule number and the format override are
		// present; its fractional flag defaults to false.
		PriceRule key = null;
		if (priceParsingRule != null &&
				StringUtils.isNotEmpty(priceFormatOverride))
		{
			key = PriceRule.parseRule(priceParsingRule, priceFormatOverride);
		}
		if (key != null)
		{
            key.setFractional(CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.FRACTIONAL.get(message), false));
		}

		List studies = parseStudyList(alertKey);
		
		// Arguments map by position. MAX_BARS lands in barCount, VERSION in maxBars, SECOND in
		// first and FIRST in second. The pan key goes to tag and VALUE to details, while version
		// stays null.
		return new TimeSeriesMessage(ticker, wsName, bars, name, title, label, dataChars, annotationsChars, period, length, description, second, first, maxBars, key, studies, panKey, value, null, version, dataTypes, values);
	}
	
	public static TimeSeriesMessage fromPanMessage(AlertMessage alertMessage)
	{
		Message2 message = alertMessage.getMessage();

		String wsName = AlertFieldIds.WS_NAME.get(message);
		
		String dataChars = AlertFieldIds.DATA.get(message);
		String annotationsChars = AlertFieldIds.ANNOTATIONS.get(message);

		String description = AlertFieldIds.DESCRIPTION.get(message);
		Integer second = AlertFieldIds.SECOND.get(message), first = AlertFieldIds.FIRST.get(message);
		String panKey = AlertFieldIds.PAN_KEY.get(message);
		String value = AlertFieldIds.VALUE.get(message);
		
		// Pan responses carry their version in PAN_VERSION, which becomes the version field.
		// Symbol, name, period, bar counts and price rule stay null.
		Long version = AlertFieldIds.PAN_VERSION.get(message);

		List studies = parseStudyList(alertMessage.getBody());
		
		return new TimeSeriesMessage(null, wsName, null, null, null, null, dataChars, annotationsChars, null, null, description, second, first, null, null, studies, panKey, value, version, null, null, null);
	}

	public static List parseStudyList(String alertKey)
	{
		List lst = AlertUtils.parseGroups(studyDataTags, alertKey);
		List studies = null;
		StudyData studyData = null;
		int cnt = lst.size();	
		for (int i = 0; i < cnt; i++)
		{
			FixIntMap fm = (Message2) lst.get(i);
			String studyName = fm.getString(AlertFieldIds.STUDY_NAME.getId());
			if (StringUtils.isNotEmpty(studyName))
			{
				if (studies == null)
				{
					studies = new ArrayList();
				}
				studyData = new StudyData(studyName);
				studies.add(studyData);
				String errorMessage = fm.getString(AlertFieldIds.STUDY_ERROR.getId());
				studyData.setError(errorMessage);
				if (StringUtils.isNotEmpty(errorMessage))
				{
	                CommonUtils2.logError("studyError(" + studyName + "): " + errorMessage );
				}
			}
			else
			{
				String lineName = fm.getString(AlertFieldIds.LINE_NAME.getId());
				if (StringUtils.isNotEmpty(lineName) && 
						studyData != null)
				{
					Integer lineWidth = fm.getInteger(AlertFieldIds.LINE_WIDTH.getId());
					String lineColor = fm.getString(AlertFieldIds.LINE_COLOR.getId());
					String lineCaption = fm.getString(AlertFieldIds.LINE_CAPTION.getId());
					StudyLineData lineData = new StudyLineData(lineName, lineCaption, lineWidth, lineColor);
					studyData.addLine(lineData);
				}
			}
		}
		
		if (studies != null)
		{
			// Sorts by the getConfig value: numerically when both parse as integers (e.g. "2"
			// before "10"), otherwise by string order.
			Collections.sort(studies, new Comparator()
			{
				public int compareStudies(StudyData left, StudyData right)
				{
					String leftNum = left.getConfig();
					String rightNum = right.getConfig();
					int left1, right1;
					try
					{
						left1 = Integer.parseInt(leftNum);
						right1 = Integer.parseInt(rightNum);
					}
					catch (NumberFormatException e)
					{
						return leftNum.compareTo(rightNum);
					}
					return left1 - right1;
				}

				public int compare(Object o1, Object o2)
				{
					return compareStudies((StudyData) o1, (StudyData) o2);
				}
			});
		}
		
		return studies;
	}

	public Long getLength()
	{
		return length;
	}
	public String getType()
	{
		return type;
	}
	public String getSubtype()
	{
		return subtype;
	}
	public List getDataTypes()
	{
		return dataTypes;
	}
	public List getValues()
	{
		return values;
	}
	public String getDescription()
	{
		return description;
	}
	public Integer getCount()
	{
		return count;
	}
	public PriceRule getKey()
	{
		return key;
	}
	public String getDetails()
	{
		return details;
	}
	public String getTag()
	{
		return tag;
	}
	public String getName()
	{
		return name;
	}
	public List getStudies()
	{
		return studies;
	}
	public Long getVersion()
	{
		return version;
	}
	public String getInterval()
	{
		return interval;
	}
	/**
	 * computeSessionRatio reads this as the trading day length in minutes.
	 */
	public Integer getSecond()
	{
		return second;
	}
	public Integer getMaxBars()
	{
		return maxBars;
	}
    /**
     * populate uses this as the maximum point count, defaulting to 100 when null.
     */
    public Integer getBarCount()
    {
        return barCount;
    }
	public final Long length;
	/**
	 * Holds the annotations string (ANNOTATIONS field), which TimeSeriesData splits on ";".
	 */
	public final String type;
	/**
	 * Holds the data rows string (DATA field).
	 */
	public final String subtype;
	public final List dataTypes;
	public final List values;
	public final String description;
	public final Integer count;
	public final PriceRule key;
	public final String tag;
	public final String details;
	public final Long version;
	public final String title;
	public final String label;
	public final String name;
	public final List studies;
	public final String interval;
	public final String symbol;
	public final Integer maxBars;
	public final Integer first;
	public final Integer second;
	public final String exchange;
    public final Integer barCount;

	public TimeSeriesMessage (
			String symbol,
			String exchange,
			Integer bars,
			String name,
			String title,
			String label,
			String dataChars,
			String annotationsChars,
			String period,
			Long length,
			String description,
			Integer first,
			Integer second,
			Integer barCount,
			PriceRule key,
			List studies,
			String tag,
			String details,
			Long version,
			Integer maxBars,
			List dataTypes,
			List values
			)
	{
		this.symbol = symbol;
		this.exchange = exchange;
		// The bars parameter is stored as count, and period as interval.
		this.count = bars;
		this.barCount = barCount;
		this.type = annotationsChars;
		this.name = name;
		this.title = title;
		this.label = label;
		this.subtype = dataChars;
		this.interval = period;
		this.length = length;
		this.description = description;
		this.first = first;
		this.second = second;
		this.key = key;
		this.studies = studies;
		this.tag = tag;
		this.details = details;
		this.version = version;
		this.maxBars = maxBars;
		this.dataTypes = dataTypes;
		this.values = values;
	}

}
