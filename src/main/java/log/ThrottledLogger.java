package log;

import utils.PrefixedLogger2;

/**
 * A prefixed logger that lets through at most one repeated burst per period.
 */
public class ThrottledLogger extends PrefixedLogger2 {
    public ThrottledLogger(String prefix, long throttlePeriod) {
        super(prefix, 1, throttlePeriod);
    }
}
