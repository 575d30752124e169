/*
 * Static helpers report whether the app has finished starting and hand dialog items to
 * DialogDispatcher. They also send a GET request whose outcome is only logged, without blocking
 * the caller.
 */
package utils;

import app.dialogs.DialogItem;
import app.logging.Logger;
import atws.app.TwsApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App-wide helpers of the CQE (client questionnaire) messages.
 */
public abstract class AppUtils {

    /**
     * 30 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT_MILLIS = 30_000;

    /**
     * The application has finished its start.
     */
    public static boolean isStarted() {
        return TwsApp.isInitialized();
    }

    public static boolean dispatch(DialogItem item) {
        return DialogDispatcher.dispatch(item);
    }

    /**
     * Calls the URL (GET) on a background thread; the answer code is logged.
     */
    public static void sendRequest(final String url, final Logger logger) {
        // Each call starts its own thread, so the caller returns at once and never sees the
        // result.
        new Thread("AppUtils.sendRequest") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    // Sends the request. Codes of 400 and above deliver their body on the error
                    // stream instead.
                    int code = connection.getResponseCode();
                    // The body is read to the end and thrown away. A stream can be null, hence the
                    // check.
                    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        if (in != null) {
                            byte[] buffer = new byte[4096];
                            while (in.read(buffer) > 0) {
                                // the answer is not needed, only read to the end
                            }
                        }
                    }
                    logger.log("AppUtils.sendRequest " + url + " answered " + code, true);
                } catch (IOException e) {
                    // Failures are only logged and never reach the caller.
                    logger.error("AppUtils.sendRequest " + url + " failed: " + e);
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike, freeing the connection.
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
