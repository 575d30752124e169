/*
 * Base for log outputs that follow the extended-log setting. Debug lines and plain messages pass
 * only while the sink is enabled, and messages flagged as warnings always pass. Errors and
 * logWarning calls are always written.
 */
package atws.shared.log;

import android.util.Log;

import atws.shared.persistent.ConfigStorage;

import utils.LogTarget;

public abstract class ConfigurableLogSink extends LogTarget {

    public boolean enabled = true;

    @Override
    public void flush() {
        // Re-reads the setting on each flush. Before config storage exists, the previous value is
        // kept; it starts as true.
        ConfigStorage config = ConfigStorage.instance;
        if (config == null) {
            Log.e("aTws", "applyConfig(): Config system is not initialized yet");
        } else {
            enabled = config.isExtendedLog();
        }

    }
    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public void logDebug(String message) {
        if (isActive()) {
            writeMessage(message);
        }
    }

    @Override
    public void logMessage(String message, boolean asWarning, long time) {
        // asWarning forces the message out even when the sink is disabled.
        if (isActive() || asWarning) {
            writeWithTimestamp(message, time);
        }
    }

    @Override
    public void logError(String message, Throwable throwable, long time) {
        writeException(message, throwable, time);
    }

    @Override
    public void logWarning(String message, long time) {
        writeRaw(message, time);
    }

    public abstract void writeMessage(String message);
    public abstract void writeException(String message, Throwable throwable, long time);
    public abstract void writeWithTimestamp(String message, long time);
    public abstract void writeRaw(String message, long time);
}
