/*
 * Converts period strings such as "15min" or "2w" into seconds by matching a unit suffix from
 * unitSeconds and multiplying by the numeric prefix. Each successful parse is stored in
 * parsedCache, so later lookups skip the parse. nextPeriods maps a few short periods to a longer
 * follow-on period, and standardPeriods lists a fixed set of period strings. The tables are static
 * and shared by all callers.
 */
package history;

import java.util.Enumeration;
import java.util.Hashtable;

import utils.PipeVector;

public abstract class TimePeriods {
    /** The label style of a record shown at its standard size (StudyProfile.format). */
    public static final int STANDARD = 0;

    public static Hashtable unitSeconds = new Hashtable();
    public static Hashtable parsedCache = new Hashtable();
    public static Hashtable nextPeriods = new Hashtable();

    static {
        unitSeconds.put("s", new Long(1));
        unitSeconds.put("min", new Long(60));
        unitSeconds.put("h", new Long(60 * 60));
        // A "d" here is 25200 seconds (seven hours). "w" and "m" are built from it as five and
        // twenty such days, so "d" must be stored before them.
        unitSeconds.put("d", new Long(7 * 60 * 60));
        unitSeconds.put("w", new Long(5 * ((Long) unitSeconds.get("d")).longValue()));
        unitSeconds.put("m", new Long(20 * ((Long) unitSeconds.get("d")).longValue()));
        unitSeconds.put("y", new Long(52 * ((Long) unitSeconds.get("m")).longValue()));

        nextPeriods.put("1min", "2h");
        nextPeriods.put("5min", "1d");
        nextPeriods.put("15min", "1d");
        nextPeriods.put("30min", "1w");
        nextPeriods.put("1h", "1w");
        nextPeriods.put("1d", "1m");
    }

    public static final PipeVector standardPeriods = new PipeVector(new String[]{
            "1d", "1w", "2w", "1m", "3m", "6m", "1y", "2y", "5y"
    });

    /**
     * Returns the cached value when there is one; otherwise the unit whose suffix matches is used,
     * e.g. "15min" gives 60 * 15 = 900, which is cached. A non-numeric prefix keeps the plain unit
     * seconds and is not cached. A zero or negative factor keeps the unit seconds and is cached. A
     * string with no known unit returns the time argument unchanged and uncached.
     */
    public static long parsePeriodSeconds(String period, long time) {
        Object obj = parsedCache.get(period);
        if (obj != null) {
            return ((Long)obj).longValue();
        }
        for (Enumeration keys = TimePeriods.unitSeconds.keys(); keys.hasMoreElements();) {
            String unit = (String)keys.nextElement();
            if (period.endsWith(unit)) {
                boolean bStore = true;
                int digits = period.length() - unit.length();
                if (digits >= 0) {
                    time = ((Long)TimePeriods.unitSeconds.get(unit)).longValue();
                    if (digits > 0) {
                        try {
                            long factor = Long.parseLong(period.substring(0, digits));
                            if (factor > 0) {
                                time *= factor;
                            }
                        }
                        catch (NumberFormatException e) {
                            bStore = false;
                        }
                    }
                }
                if (bStore) {
                    parsedCache.put(period, new Long(time));
                }
                break;
            }
        }
        return time;
    }

    public static long parsePeriodOrDay(String period) {
        // The default 60 * 7 * 60 = 25200 equals the "d" entry, so an unknown period counts as one
        // such day.
        return parsePeriodSeconds(period, 60 * 7 * 60); //return day period by default
    }

    public static long parsePeriodOrZero(String period) {
        return parsePeriodSeconds(period, 0);
    }

    public static String getNextPeriod(String period) {
        return (String) nextPeriods.get(period);
    }
}
