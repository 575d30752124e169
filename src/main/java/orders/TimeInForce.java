/*
 * Defines the time-in-force values as shared constants, each with a code, a localized display name
 * and a supported flag. find and isKnown search ALL by exact code or by display name ignoring
 * case. find can also make an ad hoc instance for an unknown code. Equality and hashing use the
 * code only, so the isNone, isOvernight, isOvt and isExtended checks compare by code.
 */
package orders;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import app.logging.StringUtils;
import app.strings.LocalizedStrings;

public class TimeInForce implements Serializable {
    public static final TimeInForce DAY = new TimeInForce("DAY", LocalizedStrings.getString(LocalizedStrings.day));
    public static final TimeInForce DTC = new TimeInForce("DTC", LocalizedStrings.getString(LocalizedStrings.dtc));
    public static final TimeInForce FOK = new TimeInForce("FOK", LocalizedStrings.getString(LocalizedStrings.fok));
    public static final TimeInForce GTC = new TimeInForce("GTC", LocalizedStrings.getString(LocalizedStrings.gtc));
    public static final TimeInForce GTD = new TimeInForce("GTD", LocalizedStrings.getString(LocalizedStrings.gtd));
    public static final TimeInForce GTX = new TimeInForce("GTX", LocalizedStrings.getString(LocalizedStrings.gtx));
    public static final TimeInForce IOC = new TimeInForce("IOC", LocalizedStrings.getString(LocalizedStrings.ioc));
    public static final TimeInForce OND = new TimeInForce("OND", LocalizedStrings.getString(LocalizedStrings.overnightPlusDayTif));
    public static final TimeInForce OPG = new TimeInForce("OPG", LocalizedStrings.getString(LocalizedStrings.opg));
    public static final TimeInForce OVT = new TimeInForce("OVT", LocalizedStrings.getString(LocalizedStrings.overnightTif));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    public static final TimeInForce AUC = new TimeInForce("AUC", LocalizedStrings.getString(LocalizedStrings.auc));
    public static final TimeInForce PAX = new TimeInForce("PAX", LocalizedStrings.getString(LocalizedStrings.pax));
    /**
     * Code and display name are a single space and supported is false, so isExcluded is true for
     * it.
     */
    public static final TimeInForce NONE = new TimeInForce(" ", " ", false);
    /** The time in force of an order that names none (see find). */
    public static final TimeInForce DEFAULT = DAY;
    /** Outside regular trading hours. */
    public static final TimeInForce EXTENDED = ORTH;
    /**
     * Search order for find and isKnown; the first entry matching by code or display name wins.
     */
    public static final TimeInForce[] ALL = {DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, NONE, ORTH, USE_ALGO, PAX, OVT, OND};
    /**
     * ALL must be declared above this line, because these OrderDestination constructors call find,
     * which reads ALL during this class's static initialisation. DAY gets priority 0 and GTC
     * priority 1.
     */
    public static final List<OrderDestination> DEFAULT_ROUTES = Arrays.asList(new OrderDestination[]{new OrderDestination(DAY.getCode(), 0), new OrderDestination(GTC.getCode(), 1)});
    /**
     * Checked by isExtended through equals, so any instance with one of these codes counts.
     */
    public static final List<TimeInForce> EXTENDED_TIFS = Arrays.asList(new TimeInForce[]{DAY, GTC, GTD, OPG, DTC, OVT, OND});
    public final String code;
    public final String displayName;
    public final boolean supported;

    public TimeInForce(String code, String displayName) {
        this(code, displayName, true);
    }

    public TimeInForce(String code, String displayName, boolean supported) {
        this.code = code;
        this.displayName = displayName;
        this.supported = supported;
    }

    // Unknown codes become a new supported TIF when requested, otherwise fall back to DAY
    public static TimeInForce find(String str, boolean z) {
        int i = 0;
        while (true) {
            TimeInForce[] timeInForceArr = ALL;
            if (i >= timeInForceArr.length) {
                // find("XYZ", true) returns a new supported TimeInForce("XYZ","XYZ") that is not
                // added to ALL, so isKnown("XYZ") stays false; find("XYZ", false) returns DAY.
                return z ? new TimeInForce(str, str) : DAY;
            }
            TimeInForce timeInForce = timeInForceArr[i];
            // The code must match exactly, while the display name is matched ignoring case.
            if (timeInForce.getCode().equals(str) || timeInForce.getDisplayName().equalsIgnoreCase(str)) {
                return timeInForce;
            }
            i++;
        }
    }

    /** No time in force, or one marked unsupported (NONE): never offered for choice. */
    public static boolean isExcluded(TimeInForce timeInForce) {
        return timeInForce == null || !timeInForce.supported;
    }

    public static boolean isNone(TimeInForce timeInForce) {
        // Compared by code, so any instance whose code is " " counts as none.
        return StringUtils.areEqual(timeInForce, NONE);
    }

    public static boolean isKnown(String str) {
        for (TimeInForce timeInForce : ALL) {
            if (timeInForce.getCode().equals(str) || timeInForce.getDisplayName().equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOvernight(TimeInForce timeInForce) {
        // True for OND and OVT, compared by code.
        return StringUtils.areEqual(timeInForce, OND) || StringUtils.areEqual(timeInForce, OVT);
    }

    public static boolean isOvt(TimeInForce timeInForce) {
        return StringUtils.areEqual(timeInForce, OVT);
    }

    public static boolean isExtended(TimeInForce timeInForce) {
        return EXTENDED_TIFS.contains(timeInForce);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Display name and supported flag are ignored: new TimeInForce("DAY", "x", false) equals
        // DAY.
        if (!StringUtils.equalStrings(getCode(), ((TimeInForce) obj).getCode())) {
            return false;
        }
        return true;
    }

    public String getCode() {
        return this.code;
    }

    public String code() {
        return getCode();
    }

    public String key() {
        return getCode();
    }

    public String getValue() {
        return getCode();
    }

    public String displayName() {
        return getDisplayName();
    }

    public boolean isSupported() {
        return this.supported;
    }

    @Override
    public int hashCode() {
        String str = this.code;
        // A null code hashes to 0, in line with equals comparing codes.
        return str != null ? str.hashCode() : 0;
    }

    @Override
    public String toString() {
        // DAY prints as "DAY;supported=true".
        return this.code + ";supported=" + this.supported;
    }
}
