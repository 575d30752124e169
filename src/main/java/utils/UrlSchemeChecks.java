/*
 * Classifies URLs by comparing a scheme, or for isAutoHelpUrl the whole URL, with fixed strings
 * through CommonUtils2.equalsIgnoreCase. hasSsoScheme parses a full URL first, and isAppUrl
 * delegates to isTwsUrl.
 */
package utils;

import android.net.Uri;
import logging.Strings;

public abstract class UrlSchemeChecks {
    public static boolean isBlobUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("blob", scheme);
    }

    /**
     * Takes the entire URL, not a scheme, and matches one exact address.
     */
    public static boolean isAutoHelpUrl(String url) {
        return CommonUtils2.equalsIgnoreCase("lorvavia://auto_help.html", url);
    }

    public static boolean isDataUsageUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("datausage", scheme);
    }

    public static boolean isFileUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("file", scheme);
    }

    public static boolean isHttpUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("http", scheme);
    }

    public static boolean isHttpsUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("https", scheme);
    }

    public static boolean isSsoUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("sso", scheme);
    }

    public static boolean hasSsoScheme(String url) {
        if (Strings.isNotEmpty(url)) {
            return isSsoUrl(Uri.parse(url).getScheme());
        }
        return false;
    }

    public static boolean isTradingSettingsUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("tradingsettings", scheme);
    }

    /** A link of the app's own scheme ("tws://"), which opens one of the app's tools. */
    public static boolean isAppUrl(String scheme) {
        return isTwsUrl(scheme);
    }

    public static boolean isTwsUrl(String scheme) {
        return CommonUtils2.equalsIgnoreCase("tws", scheme);
    }
}
