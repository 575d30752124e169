/*
 * Sends error, info and debug messages to the CommonUtils2 logger once a BaseTwsPlatform or
 * LogThreadManager instance exists. Before that, they go straight to android.util.Log under the
 * tag "aTws". Info messages go through logInfoIf, which filters them only on the CommonUtils2
 * path.
 */
package atws.shared.util;

import android.util.Log;

import atws.shared.app.BaseTwsPlatform;

import app.action.BaseModel;

import utils.CommonUtils2;
import utils.LogThreadManager;

public abstract class AppLogger {

    /**
     * Logs error message.
     */
    public static void logError(String msg, final Throwable t) {
        if (BaseTwsPlatform.getInstance() != null || LogThreadManager.getInstance() != null) {
            if (t != null) {
                CommonUtils2.logErrorWithCause(msg, t);
            } else {
                CommonUtils2.logError(msg);
            }
        } else {
            if (t != null) {
                Log.e("aTws", msg, t);
            } else {
                Log.e("aTws", msg);
            }
        }
    }

    /**
     * Logs info message.
     */
    public static void logInfo(final String msg) {
        logInfoIf(msg, false);
    }

    /**
     * Logs debug message.
     */
    public static void logDebug(final String msg) {
        if (BaseTwsPlatform.getInstance() != null || LogThreadManager.getInstance() != null) {
            CommonUtils2.logDebug(msg);
        } else {
            Log.d("aTws", msg);
        }
    }

    public static void logInfoIf(String msg, boolean logIf) {
        if (BaseTwsPlatform.getInstance() != null || LogThreadManager.getInstance() != null) {
            // On the CommonUtils2 path an info message is written only while BaseModel reports
            // busy or the caller forces it. The Log.i fallback always writes. logInfo passes
            // false, so its output depends on the busy state.
            if (BaseModel.isBusy() || logIf) {
                CommonUtils2.logWithFlag(msg, true);
            }
        } else {
            Log.i("aTws", msg);
        }
    }
}
