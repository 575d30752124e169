/*
 * A prefixed logger whose overridden debug, log, warning and both err methods pass the message
 * through BaseUIUtil.buildExchangeTags and then call the PrefixedLogger2 method with the same
 * signature; the boolean flag and the Throwable are passed on unchanged.
 */
package utils;

import atws.shared.util.BaseUIUtil;

public class SafeLogger extends PrefixedLogger2 {
    public SafeLogger(String prefix) {
        super(prefix);
    }

    @Override
    public void debug(String message) {
        super.debug(BaseUIUtil.buildExchangeTags(message));
    }

    @Override
    public void log(String message, boolean exchangeAware) {
        super.log(BaseUIUtil.buildExchangeTags(message), exchangeAware);
    }

    @Override
    public void err(String message) {
        super.err(BaseUIUtil.buildExchangeTags(message));
    }

    @Override
    public void warning(String message) {
        super.warning(BaseUIUtil.buildExchangeTags(message));
    }

    @Override
    public void err(String message, Throwable t) {
        super.err(BaseUIUtil.buildExchangeTags(message), t);
    }

    @Override
    public void log(String message) {
        super.log(BaseUIUtil.buildExchangeTags(message));
    }
}
