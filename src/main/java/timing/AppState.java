package timing;

import android.app.ActivityManager;
import android.os.Looper;

import app.action.BaseModel;
import app.logging.StringUtils;
import atws.app.TwsApp;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Where the app stands (started, in front, on which thread) and the small text helpers the
 * callers use beside those checks.
 */
public abstract class AppState extends StringUtils {

    private static final String SESSION_COOKIE = "JSESSIONID";

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isMainThread() {
        return isUiThread();
    }

    /**
     * The application object has finished its start.
     */
    public static boolean isAppStarted() {
        return TwsApp.isInitialized();
    }

    /**
     * The app's process is in front of the user.
     */
    public static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isAppActive() {
        return isAppStarted() && isForeground();
    }

    /**
     * Started and on the UI thread, so UI work can run at once.
     */
    public static boolean isReady() {
        return isAppStarted() && isUiThread();
    }

    /**
     * The second-factor model is locked, blocked or disabled on this device.
     */
    public static boolean isBusy() {
        return BaseModel.isBusy();
    }

    public static boolean isSet(String value) {
        return isNotEmpty(value);
    }

    /**
     * A fresh random 128-bit key.
     */
    public static byte[] createKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * A user name for the log: "john" gives "j**n"; names of up to two characters become "**".
     */
    public static String mask(String value) {
        if (value == null) {
            return "null";
        }
        int length = value.length();
        if (length <= 2) {
            return "**";
        }
        StringBuilder sb = new StringBuilder(length);
        sb.append(value.charAt(0));
        for (int i = 1; i < length - 1; i++) {
            sb.append('*');
        }
        return sb.append(value.charAt(length - 1)).toString();
    }

    public static String maskLogin(String login) {
        return mask(login);
    }

    /**
     * Joins the mapper's pieces for index 0, 1, 2... until it gives null.
     */
    public static String transformIndices(IndexMapper mapper) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            Object piece = mapper.map(i);
            if (piece == null) {
                return sb.toString();
            }
            sb.append(piece);
        }
    }

    /**
     * Joins the pieces for index 0, 1, 2... until the mapper gives null or runs past the end of
     * its text (an index out of bounds).
     */
    public static String mapChars(IntFunction<String> mapper) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            String piece;
            try {
                piece = mapper.apply(i);
            } catch (IndexOutOfBoundsException e) {
                return sb.toString();
            }
            if (piece == null) {
                return sb.toString();
            }
            sb.append(piece);
        }
    }

    /**
     * The session cookie the server set on this connection, or null.
     */
    public static HttpCookie getSessionCookie(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(value)) {
                        if (SESSION_COOKIE.equalsIgnoreCase(cookie.getName())) {
                            return cookie;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // not a cookie this parser reads; look at the next header
                }
            }
        }
        return null;
    }
}
