/*
 * Parses a destination string "TIF/token,token,..." into a TimeInForce, capability flags "o" and
 * "a", and known order type tokens, and gives each destination a priority. Sorting, through
 * compareTo or priorityComparator, uses priority alone. equals and hashCode use only the time in
 * force. TimeInForce.DEFAULT_ROUTES builds its two destinations through this constructor.
 */
package orders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.logging.StringSplitter;
import app.logging.StringUtils;
import utils.CommonUtils2;
import utils.Filter;
import utils.StringVector;

public class OrderDestination implements Comparable<OrderDestination>, Serializable {
    /**
     * Accepts exactly "a"; used by hasAlgoCapability to search capabilities.
     */
    public static final Filter algoFilter = new Filter() {
        @Override
        public boolean accept(Object obj) {
            return StringUtils.areEqual(obj, "a");
        }
    };
    /**
     * Same ordering as compareTo: ascending priority.
     */
    public static final Comparator<OrderDestination> priorityComparator = new Comparator<OrderDestination>() {
        @Override
        public int compare(OrderDestination orderDestination, OrderDestination orderDestination2) {
            return orderDestination.comparePriority(orderDestination2);
        }
    };
    public static final Filter orderFilter = new Filter() {
        @Override
        public boolean accept(Object obj) {
            return StringUtils.areEqual(obj, "o");
        }
    };
    public final StringVector capabilities = new StringVector();
    public final List<OrderTypeToken> orderTypes = new ArrayList();
    /**
     * Doubles as the id returned by id(); createDefault uses -1.
     */
    public int priority = -1;
    public final TimeInForce timeInForce;

    public OrderDestination(String str, int i) {
        this(str, i, false);
    }

    // Parses "TIF/token,token,..." where tokens are capabilities or order types
    public OrderDestination(String str, int i, boolean z) {
        StringSplitter stringSplitter;
        // 47 is '/'; without it the whole string is the time-in-force part and no tokens are read.
        int indexOf = str.indexOf(47);
        // With z true an unknown code becomes a new TimeInForce; with z false it becomes DAY.
        // "GTC/o,a" gives GTC with capabilities o and a and no order types.
        this.timeInForce = TimeInForce.find(indexOf == -1 ? str : str.substring(0, indexOf), z);
        this.priority = i;
        if (indexOf == -1) {
            stringSplitter = null;
        } else {
            stringSplitter = new StringSplitter(str.substring(indexOf + 1), ",");
        }
        if (stringSplitter != null) {
            while (stringSplitter.hasMoreTokens()) {
                String nextToken = stringSplitter.nextToken();
                if (StringUtils.equalStrings(nextToken, "o")) {
                    this.capabilities.add("o");
                } else if (StringUtils.equalStrings(nextToken, "a")) {
                    this.capabilities.add("a");
                } else {
                    // Any other token is looked up as an order type code; unknown ones are logged
                    // and dropped instead of failing the parse.
                    OrderTypeToken fromCode = OrderTypeToken.fromCode(nextToken);
                    if (!OrderTypeToken.isEmptyToken(fromCode)) {
                        this.orderTypes.add(fromCode);
                    } else {
                        CommonUtils2.logError("Unknown TIFs specific capability token '" + nextToken + "' in " + str);
                    }
                }
            }
        }
    }

    public static OrderDestination createDefault() {
        // Built from NONE's code " ", which find matches to NONE, with priority -1.
        return new OrderDestination(TimeInForce.NONE.getCode(), -1);
    }

    public static boolean isDefaultTimeInForce(OrderDestination orderDestination) {
        // Null gives false.
        return orderDestination != null && TimeInForce.isNone(orderDestination.getTimeInForce());
    }

    public static boolean isKnownTimeInForce(String str) {
        int indexOf;
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Only the part before the first '/' is checked, so "DAY/o" checks "DAY"; null or empty
        // input is false.
        if (str.indexOf(47) != -1) {
            indexOf = str.indexOf(47);
        } else {
            indexOf = str.length();
        }
        return TimeInForce.isKnown(str.substring(0, indexOf));
    }

    public StringVector getCapabilities() {
        return this.capabilities;
    }

    public int comparePriority(OrderDestination orderDestination) {
        return Integer.compare(this.priority, orderDestination.getPriority());
    }

    @Override
    public int compareTo(OrderDestination orderDestination) {
        return comparePriority(orderDestination);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Only the time in force counts, so two destinations can be equal yet compare non-zero by
        // priority.
        return StringUtils.areEqual(this.timeInForce, ((OrderDestination) obj).getTimeInForce());
    }

    @Override
    public int hashCode() {
        return this.timeInForce == null ? 0 : this.timeInForce.hashCode();
    }

    public boolean hasOptionalCapability() {
        // True when an "o" token was parsed.
        return this.capabilities.findIndex(orderFilter) >= 0;
    }

    public boolean hasAlgoCapability() {
        return this.capabilities.findIndex(algoFilter) >= 0;
    }

    /** The id of the destination: its priority. */
    public int id() {
        return priority;
    }

    public TimeInForce timeInForce() {
        return timeInForce;
    }

    public int getPriority() {
        return this.priority;
    }

    public List<OrderTypeToken> getOrderTypes() {
        return this.orderTypes;
    }

    public TimeInForce getTimeInForce() {
        return this.timeInForce;
    }

    @Override
    public String toString() {
        // A GTC destination with no tokens prints "GTC;supported=true;"; each non-empty list adds
        // its text followed by a comma.
        return this.timeInForce + ";" + (this.capabilities.size() > 0 ? "capabilities=" + this.capabilities.toString() + "," : "") + (this.orderTypes.size() > 0 ? "order types=" + this.orderTypes.toString() + "," : "");
    }
}
