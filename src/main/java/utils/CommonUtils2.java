package utils;

import app.impact.icons.MarketDataField;
import app.impact.icons.TagBitmask;
import app.logging.Logger;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import column.WebAppColumnsDescriptorWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommonUtils2 extends StringUtils {

    public static boolean verbose;
    public static boolean prettyPrint;

    /**
     * Matches all '%' not followed by two hexadecimal digits.
     */
    public static final Pattern invalidPercent = Pattern.compile("%(?![0-9a-fA-F]{2})");

    /**
     * Pattern to match '+' characters, which URLDecoder would otherwise interpret as spaces
     */
    public static final Pattern plusSign = Pattern.compile("\\+");

    public static boolean isZeroOrMax(double a) {
        return isZero(a) || a == Double.MAX_VALUE;
    }

    public static boolean isZeroOrMaxLong(long a) {
        return a == 0L || a == Long.MAX_VALUE;
    }

    public static boolean isNullZeroOrMax(Double a) {
        return a == null || isZeroOrMax(a);
    }

    /**
     * The value holds the unset marker (Integer.MAX_VALUE).
     */
    /**
     * Whether a long id holds no value: Long.MAX_VALUE stands for "not set".
     */
    public static boolean isUnset(long value) {
        return value == Long.MAX_VALUE;
    }

    public static boolean isUnsetValue(Long value) {
        return value != null && value.longValue() == UNSET;
    }

    public static boolean isNullOrUnset(Integer a) {
        return a == null || isUnset(a);
    }

    public static boolean isZero(double a) {
        return a == 0.0 || a == 0.0 || a == -0.0;
    }

    public static boolean isValidNonMin(double a) {
        return a != Double.MIN_VALUE && isValidDouble(a);
    }

    public static boolean isValidDouble(double a) {
        return a != Double.MAX_VALUE &&
                !Double.isNaN(a) && !Double.isInfinite(a);
    }

    /** A usable value: not MAX_VALUE (unset), NaN or infinite; see isValidDouble. */
    public static boolean isValidNumber(double a) {
        return isValidDouble(a);
    }

    public static void logException(String message, Exception e) {
        logErrorWithCause(message, e);
    }

    public static void logException(Exception e) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.logException(e);
        }
    }

    public static void logInfo(String msg) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.info(msg);
        }
    }

    public static void logInfo(String msg, boolean log) {
        logWithFlag(msg, log);
    }

    public static void logDebug(String msg) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.logDebug(msg);
        }
    }

    public static void logWithFlag(String msg, boolean log) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.logWithFlag(msg, log);
        }
    }

    public static void logError(String msg) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.logError(msg);
        }
    }

    public static void logErrorWithCause(String msg, Throwable cause) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.logErrorWithCause(msg, cause);
        }
    }

    public static void logWarning(String msg) {
        final Logger h = LogThreadManager.getPrimaryHandler();
        if (h != null) {
            h.warn(msg);
        }
    }

    public static boolean isDebugEnabled() {
        final Logger h = LogThreadManager.getPrimaryHandler();
        return h != null && h.isEnabled();
    }

    public static boolean isLogEnabled() {
        final Logger h = LogThreadManager.getPrimaryHandler();
        return h != null && h.isEnabled();
    }

    public static CharSequence nullToEmpty(CharSequence original) {
        return original == null ? "" : original;
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (isEmpty(str1)) {
            return isEmpty(str2);
        } else {
            return str1.equalsIgnoreCase(str2);
        }
    }

    public static boolean isTrue(String s) {
        return "1".equals(s) || Boolean.parseBoolean(s);
    }


    public static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * <p>Left pads a String with spaces up to <code>size</code> characters.</p>
     * <p/>
     * <pre>
     * padLeft("", 3)     = "   "
     * padLeft("bat", 3)  = "bat"
     * padLeft("bat", 5)  = "  bat"
     * padLeft("bad", 0)  = "bad"
     * </pre>
     *
     * @param str  the String to pad out
     * @param size the size to pad to
     * @return left padded String
     */
    public static String padLeft(String str, int size) {
        StringBuilder padded = new StringBuilder();
        for (int i = str.length(); i < size; i++) {
            padded.append(" ");
        }
        padded.append(str);

        return padded.toString();
    }

    public static String formatTable(final int tableNameColLen, final int valueColLen, final List inRows) {
        final List<String[]> rows = inRows;
        final StringBuilder build = new StringBuilder();
        final String newLine = prettyPrint ? "\n" : "";
        build.append(newLine);
        for (String[] row : rows) {
            if (row.length == 3) {
                final String fileName = prettyPrint ? padLeft(row[0], tableNameColLen) : row[0];
                final String fileValue = prettyPrint ? padLeft(row[1], valueColLen) : row[1];
                final String tagName = row[2];
                String separator = prettyPrint ? " " : isNotEmpty(row[1]) ? "|" : "";
                build.append(prettyPrint ? fileValue : fileName);
                build.append(separator);
                build.append(prettyPrint ? fileName : fileValue);
                build.append(prettyPrint ? " = " : "=");
                build.append(tagName);
                build.append(prettyPrint ? newLine : "\u0001");
            } else {
                build.append(row[0]);
            }
        }
        return build.toString();
    }

    /**
     * Formats a fix message for human reading on the log.
     * Returns "" if there's a parsing error.
     */
    public static String formatFixMessageForLog(final String fixMessage) {
        final WebAppColumnsDescriptorWrapper colDescr = WebAppColumnsDescriptorWrapper.getInstance();
        List<String[]> rows = new ArrayList<>();
        int maxfileNameLen = 0;
        int maxLabelLen = 0;

        for (String line : fixMessage.split("\u0001")) {
            String[] nameValue = line.split("=", 2);
            if (nameValue.length > 1) {
                final String fieldId = nameValue[0];
                final String fieldVal = nameValue[1];
                int key = -1;
                try {
                    key = Integer.parseInt(fieldId);
                    AlertFieldIds.AlertFieldType fieldType = AlertFieldIds.forTag(key);
                    if (fieldType != null) {
                        final String tagName = fieldType.getLabel();
                        maxfileNameLen = Math.max(maxfileNameLen, fieldId.length());
                        maxLabelLen = Math.max(maxLabelLen, tagName.length());
                        String fieldValue = fieldVal;
                        if (fieldType.equals(AlertFieldIds.BIT_MASK)) {
                            fieldValue = fieldValue + " " + describeBitMask(fieldValue);
                        }
                        rows.add(new String[]{fieldId, tagName, fieldValue});
                    } else if (colDescr != null) {
                        rows.add(new String[]{fieldId, emptyIfNull(colDescr.getColumnLabel(key)), fieldVal});
                    }
                } catch (NumberFormatException e) {
                    logError("Incoming message is malformed. Cannot convert it to user-friendly format for logging.");
                    return "";
                }
            } else {
                if (line.contains("=")) {
                    rows.add(new String[]{nameValue[0], "", "null"});
                } else {
                    rows.add(new String[]{line});
                }
            }
        }
        return formatTable(maxfileNameLen, maxLabelLen, rows);
    }

    public static String describeBitMask(String bitMaskBase64) {
        StringBuffer sb = new StringBuffer();
        final WebAppColumnsDescriptorWrapper colDescr = WebAppColumnsDescriptorWrapper.getInstance();
        List<Integer> bits = TagBitmask.toTags(TagBitmask.fromBase64(bitMaskBase64));
        for (Integer bit : bits) {
            String fName = MarketDataField.nameOf(bit);
            if (isEmpty(fName) && colDescr != null) {
                fName = colDescr.getColumnName(bit);
            }
            sb.append("[").append(bit).append("=");
            sb.append(fName != null ? fName : "UNKNOWN").append("] ");
        }
        return bits.size() > 0 ? sb.toString() : "no bits set";
    }

    /**
     * Capitalizes a string if the first letter is lower case.
     * "" if the string is null or empty
     */
    public static String capitalize(String str) {
        if (isEmpty(str)) return "";
        final char firstLetter = str.charAt(0);
        if (Character.isUpperCase(firstLetter)) return str;
        final char upperCaseVer = Character.toUpperCase(firstLetter);
        return upperCaseVer + str.substring(1);
    }

    public static double valueOrDefaultDouble(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int valueOrDefaultInt(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static long valueOrDefaultLong(Long value, long defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean valueOrDefaultBoolean(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The value, or the default when it is null. */
    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean isTrueAtomic(AtomicBoolean atomic) {
        return atomic != null && atomic.get();
    }

    public static String join(List list, String separator) {
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    public static boolean isCollectionNotEmpty(Collection col) {
        return !isEmpty(col);
    }

    public static boolean isNotEmptyList(List list) {
        return isCollectionNotEmpty(list);
    }

    public static boolean isCollectionEmpty(Collection col) {
        return col == null || col.isEmpty();
    }

    /**
     * URL-decodes the value after escaping every '%' that does not start a valid escape sequence
     * and every '+', so that both are kept literally.
     */
    public static String decodeUrl(String value, Logger logger) {
        if (isEmpty(value)) {
            return "";
        } else {
            try {
                final Matcher m = invalidPercent.matcher(value);
                final Matcher p = plusSign.matcher(m.replaceAll("%25"));
                return URLDecoder.decode(p.replaceAll("%2B"), "UTF-8");
            } catch (UnsupportedEncodingException x) {
                if (logger != null) {
                    logger.logError("Cannot decode URL: " + value);
                }
                return "";
            }
        }

    }

    public static Double toDoubleValue(Integer i) {
        return i != null ? i.doubleValue() : null;
    }

    public static Integer toIntegerChecked(Double d) {
        if (d == null) return null;
        if (d != Math.floor(d) || Double.isInfinite(d) || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) // Check if d is effectively an int
            logError("Cannot safely convert double to integer without precision loss, d=" + d);
        return d.intValue();
    }

    // ----- the same checks and log calls under the names other callers use -----

    public static boolean isNullOrZero(Integer value) {
        return value == null || value == 0;
    }

    public static boolean isNullOrZeroOrMax(Double value) {
        return isNullZeroOrMax(value);
    }

    public static boolean isZeroOrMaxValue(double value) {
        return isZeroOrMax(value);
    }

    public static boolean isZeroOrMaxValue(float value) {
        return value == 0f || value == Float.MAX_VALUE || value == Double.MAX_VALUE;
    }

    public static boolean isZeroOrMaxValue(Double value) {
        return value != null && isZeroOrMax(value);
    }

    /**
     * A real price: not the MIN_VALUE or MAX_VALUE markers, not NaN or infinite.
     */
    public static boolean isValidValue(double value) {
        return isValidNonMin(value);
    }

    public static boolean isValidValue(Double value) {
        return value != null && isValidNonMin(value);
    }

    /** Null or a marker value (see isValidValue). */
    public static boolean isInvalid(Double value) {
        return !isValidValue(value);
    }

    public static boolean hasItems(Collection col) {
        return isCollectionNotEmpty(col);
    }

    public static boolean hasElements(Collection col) {
        return isCollectionNotEmpty(col);
    }

    public static boolean isNonEmptyCollection(Collection col) {
        return isCollectionNotEmpty(col);
    }

    public static boolean toBoolean(Boolean value, boolean defaultValue) {
        return valueOrDefaultBoolean(value, defaultValue);
    }

    public static boolean booleanOrDefault(Boolean value, boolean defaultValue) {
        return valueOrDefaultBoolean(value, defaultValue);
    }

    public static double valueOrDefault(Double value, double defaultValue) {
        return valueOrDefaultDouble(value, defaultValue);
    }

    public static boolean valueOrDefault(Boolean value, boolean defaultValue) {
        return valueOrDefaultBoolean(value, defaultValue);
    }

    public static long longOrDefault(Long value, long defaultValue) {
        return valueOrDefaultLong(value, defaultValue);
    }

    public static double toDouble(Double value, double defaultValue) {
        return valueOrDefaultDouble(value, defaultValue);
    }

    public static int toInt(Integer value, int defaultValue) {
        return valueOrDefaultInt(value, defaultValue);
    }

    /**
     * Equal texts, nulls equal to each other.
     */
    public static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String replaceEncoded(String str, String symb) {
        return utils.StringUtils.replaceEncoded(str, symb);
    }

    /**
     * Debug output meant for the developer's console, which is the debug log.
     */
    public static void notifyDebugConsole(String msg) {
        logDebug(msg);
    }

    public static void LogInfo(String msg) {
        logInfo(msg);
    }

    public static void log(String msg, boolean log) {
        logWithFlag(msg, log);
    }

    public static void log(String msg) {
        logWithFlag(msg, false);
    }

    public static void debug(String msg) {
        logDebug(msg);
    }

    public static void warn(String msg) {
        logWarning(msg);
    }

    public static void warning(String msg) {
        logWarning(msg);
    }

    /** Logs a warning, with the caller's stack trace when withStackTrace is set. */
    public static void warning(String msg, boolean withStackTrace) {
        logWarning(withStackTrace ? msg + "\n" + android.util.Log.getStackTraceString(new Throwable()) : msg);
    }

    public static void error(String msg) {
        logError(msg);
    }

    public static void err(String msg, Throwable cause) {
        logErrorWithCause(msg, cause);
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }
}
