package webapp;

import android.net.Uri;

import app.logging.StringUtils;

import utils.UrlSchemeChecks;

/**
 * Checks on the addresses that web apps give.
 */
public final class WebAppUrlUtils {

    private WebAppUrlUtils() {
    }

    /**
     * An address the app can open: a non-empty http or https address.
     */
    public static boolean isSupported(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return UrlSchemeChecks.isHttpUrl(scheme) || UrlSchemeChecks.isHttpsUrl(scheme);
    }
}
