/*
 * Decorates another Logger: every call that carries a message rewrites it with
 * PrefixedLogger2.withPrefix(message, prefix) and hands it to the delegate, while query methods
 * pass straight through. The one-argument constructor binds the wrapper to the shared logger from
 * LogBridge.
 */
package utils;

import app.logging.Logger;

public class PrefixedLogger implements Logger {
    public final Logger delegate;
    public final String prefix;

    @Override
    public void info(String message) {
        this.delegate.info(PrefixedLogger2.withPrefix(message, this.prefix));
    }

    @Override
    public void error(String message) {
        this.delegate.error(PrefixedLogger2.withPrefix(message, this.prefix));
    }

    @Override
    public void errorWithCause(String message, Throwable throwable) {
        this.delegate.errorWithCause(PrefixedLogger2.withPrefix(message, this.prefix), throwable);
    }

    @Override
    public void onException(Exception exception) {
        // Only the exception's message reaches the delegate, as a plain error; the exception
        // object and its stack trace are not passed on.
        this.delegate.error(PrefixedLogger2.withPrefix(exception.getMessage(), this.prefix));
    }

    @Override
    public String describe(Throwable throwable) {
        // describe, isEnabled and isDebugMode come straight from the delegate and ignore the
        // prefix.
        return this.delegate.describe(throwable);
    }

    @Override
    public void debug(String message) {
        this.delegate.debug(PrefixedLogger2.withPrefix(message, this.prefix));
    }

    @Override
    public void warn(String message) {
        this.delegate.warn(PrefixedLogger2.withPrefix(message, this.prefix));
    }

    @Override
    public void log(String message, boolean flag) {
        this.delegate.log(PrefixedLogger2.withPrefix(message, this.prefix), flag);
    }

    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    @Override
    public boolean isDebugMode() {
        return this.delegate.isDebugMode();
    }

    public PrefixedLogger(Logger logger, String prefix) {
        this.delegate = logger;
        this.prefix = prefix;
    }

    /**
     * Writes through the app log (LogBridge).
     */
    public PrefixedLogger(String prefix) {
        this(app.logging.LogBridge.getLogger(), prefix);
    }
}
