/*
 * Builds URL query strings in a StringBuilder through static helpers, and gives each concrete
 * builder a QueuedLogger named after its base URL. Every append helper goes through appendParam or
 * appendRaw, which add "?" before the first parameter and "&" between later ones, and skip empty
 * names and values. Typed helpers turn Booleans, Longs, ints and objects into text first, and
 * appendParamEncoded URL-encodes in UTF-8 beforehand. Other helpers read app state such as privacy
 * mode, the advertising id, hardware info and the current session's account.
 */
package utils;

import android.net.Uri;
import atws.shared.persistent.ConfigStorage;
import logging.Strings;
import app.nav.AppFacade;
import session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class UrlBuilder {
    /**
     * The prefix is the base URL, "@" and hashCode(); for example "base" and 4660 give
     * "base@4660".
     */
    public final QueuedLogger logger = new QueuedLogger(getBaseUrl() + "@" + hashCode());

    public abstract String getBaseUrl();

    /** How many characters of a payload go to the log (LogSettings.maxLogLength). */
    public static int logLimit() {
        return LogSettings.maxLogLength();
    }

    /**
     * Java always supports UTF-8, so the empty-string fallback is not reached in practice; "a b&c"
     * encodes to "a+b%26c".
     */
    public static String encodeParamValue(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            CommonUtils2.logErrorWithCause("BaseUrlLogic.encodeParamValue can't encode param. Exception occurred:", e);
            return "";
        }
    }

    public QueuedLogger getLogger() {
        return this.logger;
    }

    /**
     * Returns an empty map when the query is empty. For a repeated name, getQueryParameter gives
     * its first value, so "?a=1&a=2" maps a to "1". Any exception is logged, and the entries
     * collected so far are returned.
     */
    public static Map extractQueryParams(Uri uri) {
        Map hashMap = new HashMap<>();
        if (Strings.isNotEmpty(uri.getQuery())) {
            try {
                for (String name : uri.getQueryParameterNames()) {
                    hashMap.put(name, uri.getQueryParameter(name));
                }
            } catch (Exception e) {
                CommonUtils2.logException(e);
            }
        }
        return hashMap;
    }

    /**
     * Replaces only the first occurrence and treats a null replacement as removal:
     * "id={ID}&x={ID}" with "{ID}" and "7" becomes "id=7&x={ID}". A missing placeholder leaves the
     * builder unchanged.
     */
    public static StringBuilder replaceParam(StringBuilder stringBuilder, String placeholder, String replacement) {
        int indexOf = stringBuilder.indexOf(placeholder);
        if (indexOf > -1) {
            if (replacement == null) {
                replacement = "";
            }
            stringBuilder.replace(indexOf, indexOf + placeholder.length(), replacement);
        }
        return stringBuilder;
    }

    /**
     * Plain substring search, so "id" also matches inside "userid=".
     */
    public static boolean containsParam(StringBuilder stringBuilder, String text) {
        return stringBuilder.indexOf(text) > -1;
    }

    /**
     * Immutable single-entry map p=upload,scanner, ready for appendParams.
     */
    public static Map getUploadScannerParams() {
        return Collections.singletonMap("p", "upload,scanner");
    }

    /**
     * Null adds nothing; otherwise the value is written as "true" or "false".
     */
    public static StringBuilder appendBoolean(StringBuilder stringBuilder, String name, Boolean bool) {
        return bool != null ? appendParam(stringBuilder, name, bool.toString()) : stringBuilder;
    }

    public static StringBuilder appendFlag(StringBuilder stringBuilder, String name, Boolean flag) {
        return appendBoolean(stringBuilder, name, flag);
    }

    /** name=value appended as it is, with the "?" or "&" rule of appendRaw. */
    public static StringBuilder appendRawParam(StringBuilder stringBuilder, String name, String value) {
        return Strings.isNotEmpty(name) && Strings.isNotEmpty(value) ? appendRaw(stringBuilder, name + "=" + value) : stringBuilder;
    }

    /**
     * Null adds nothing; otherwise the decimal text is written, so 42 becomes "42".
     */
    public static StringBuilder appendLong(StringBuilder stringBuilder, String name, Long l) {
        return l != null ? appendParam(stringBuilder, name, l.toString()) : stringBuilder;
    }

    public static StringBuilder appendPlatform(StringBuilder stringBuilder) {
        return appendParam(stringBuilder, "platform", "aTWS");
    }

    public static StringBuilder appendPrivacyMode(StringBuilder stringBuilder) {
        // Always appends, with "true" or "false", so the parameter is present whatever the
        // setting.
        boolean privacyMode = ConfigStorage.instance.isPrivacyMode();
        String name = "privacyMode";
        String falseValue = "false";
        return appendParam(stringBuilder, name, privacyMode ? "true" : falseValue);
    }

    public static StringBuilder appendAdvertisingId(StringBuilder stringBuilder) {
        String adid = ConfigStorage.instance.getAdid();
        // Added only when an id is stored, as TID=adid: followed by the id.
        return Strings.isNotEmpty(adid) ? appendParam(stringBuilder, "TID", "adid:" + adid) : stringBuilder;
    }

    public static StringBuilder appendFids(StringBuilder stringBuilder, String fids) {
        return appendParam(stringBuilder, "FIDS", fids);
    }

    /**
     * Appends the value as text (for example a Boolean as "true").
     */
    public static StringBuilder appendParam(StringBuilder stringBuilder, String name, Object value) {
        return appendParam(stringBuilder, name, value != null ? value.toString() : null);
    }

    public static StringBuilder appendParam(StringBuilder stringBuilder, String name, String value) {
        // The value goes through Strings.escape before it is appended. For example, "host/p" with
        // a=1 gives "host/p?a=1", then b=2 gives "host/p?a=1&b=2". A builder that already ends in
        // "&" gets no second separator. The check looks for "?" anywhere in the text.
        if (Strings.isNotEmpty(name) && Strings.isNotEmpty(value)) {
            if (!stringBuilder.toString().contains("?")) {
                stringBuilder.append("?");
            } else if (!stringBuilder.toString().endsWith("&")) {
                stringBuilder.append("&");
            }
            stringBuilder.append(name);
            stringBuilder.append("=");
            stringBuilder.append(Strings.escape(value));
        } else if (Strings.isNotEmpty(name)) {
            CommonUtils2.logWarning("BaseUrlLogic.appendParam Parameter '" + name + "' will not be appended. Value is empty");
        }
        return stringBuilder;
    }

    public static StringBuilder appendRaw(StringBuilder stringBuilder, String query) {
        // Uses the same separator rule as appendParam, but the text is appended without escaping.
        if (Strings.isNotEmpty(query)) {
            if (!stringBuilder.toString().contains("?")) {
                stringBuilder.append("?");
            } else if (!stringBuilder.toString().endsWith("&")) {
                stringBuilder.append("&");
            }
            stringBuilder.append(query);
        }
        return stringBuilder;
    }

    public static StringBuilder appendParamEncoded(StringBuilder stringBuilder, String name, String value) {
        // The encoded value still goes through appendParam, so Strings.escape is applied after URL
        // encoding. An empty value logs a warning and adds nothing.
        if (Strings.isNotEmpty(value)) {
            return appendParam(stringBuilder, name, encodeParamValue(value));
        }
        CommonUtils2.logWarning("BaseUrlLogic.appendParamWithEncodeValue Can't encode value of param " + name + " due value is empty");
        return stringBuilder;
    }

    public static StringBuilder appendParams(StringBuilder stringBuilder, Map map) {
        return appendParamsWithEncoding(stringBuilder, map, false);
    }

    /**
     * Parameters appear in the map's iteration order. Each value is cast to String, so a map with
     * non-String values throws ClassCastException.
     */
    public static StringBuilder appendParamsWithEncoding(StringBuilder stringBuilder, Map map, boolean encode) {
        if (Strings.isEmpty(map)) {
            return stringBuilder;
        }
        for (String name : (Set<String>) map.keySet()) {
            String value = (String) map.get(name);
            if (encode) {
                appendParamEncoded(stringBuilder, name, value);
            } else {
                appendParam(stringBuilder, name, value);
            }
        }
        return stringBuilder;
    }

    public static StringBuilder appendHardwareInfo(StringBuilder stringBuilder) {
        // The parameter is appended only when ConfigHolder supplies non-empty hardware info;
        // otherwise appendParam logs a warning.
        return appendParam(stringBuilder, "hardware_info", ConfigHolder.getInstance().getHardwareInfo());
    }

    public static StringBuilder appendInt(StringBuilder stringBuilder, String name, int value) {
        // Always appended, since an int's text is never empty: -5 becomes "-5".
        return appendParam(stringBuilder, name, Integer.valueOf(value).toString());
    }

    public static String getCurrentAccountId() {
        // Null when there is no current session; otherwise the id of the session's account.
        Session session = AppFacade.getTradingIntents().getSession();
        return session != null ? session.getAccount().getId() : null;
    }
}
