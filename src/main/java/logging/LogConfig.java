package logging;

import utils.ConfigHolder;

/**
 * How much the log tells.
 */
public abstract class LogConfig {
    /**
     * Detailed logging: routine repeats (such as duplicate push messages) are logged too.
     */
    public static boolean isDetailed() {
        return ConfigHolder.getInstance().verboseLogging();
    }
}
