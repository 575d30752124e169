package app.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resources.StringResources;

/**
 * Null-safe checks and conversions of strings and values. A null string counts as empty, and two
 * nulls are equal.
 *
 * Many checks are read under several names; each group below shares one behaviour. Integer
 * values equal to Integer.MAX_VALUE mean "unset", as ComboContract.parseConId returns for a missing
 * conid.
 */
public class StringUtils extends app.util.StringUtils {

    public static final int UNSET = Integer.MAX_VALUE;

    protected StringUtils() {
    }

    // ---- emptiness ----------------------------------------------------------------------------

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /**
     * Strings, collections, maps and arrays are empty without elements; any other value is empty
     * only when null.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return isEmpty(m);
    }

    public static boolean isNullOrEmpty(Object o) {
        return isEmpty(o);
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyCollection(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isCollectionEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isCollectionEmpty(Object[] a) {
        return isEmpty(a);
    }

    public static boolean isEmptyMap(Map<?, ?> m) {
        return isEmpty(m);
    }

    public static boolean isEmptyArray(Object[] a) {
        return isEmpty(a);
    }

    public static boolean isNonEmpty(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean hasValue(Object o) {
        return isNotEmpty(o);
    }

    public static boolean isPresent(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isValid(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isOK(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isAnyNotEmpty(CharSequence... values) {
        if (values != null) {
            for (CharSequence v : values) {
                if (isNotEmpty(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean allNotEmpty(CharSequence... values) {
        if (values == null) {
            return false;
        }
        for (CharSequence v : values) {
            if (isEmpty(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A property value counts when it holds more than blanks.
     */
    public static boolean isNonEmptyProperty(String value) {
        return isNotBlank(value);
    }

    // ---- blank: empty or only whitespace ------------------------------------------------------

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasContent(CharSequence s) {
        return !isBlank(s);
    }

    /** At least one of the values has content (is not blank). */
    public static boolean hasContent(String[] values) {
        if (values != null) {
            for (String v : values) {
                if (hasContent(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- null checks --------------------------------------------------------------------------

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Every position value (numbers and their formatted texts) is present.
     */
    public static boolean arePositionsValid(Object... values) {
        if (values == null) {
            return false;
        }
        for (Object v : values) {
            if (isEmpty(v)) {
                return false;
            }
        }
        return true;
    }

    public static boolean allNotNull(Object... values) {
        if (values == null) {
            return false;
        }
        for (Object v : values) {
            if (v == null) {
                return false;
            }
        }
        return true;
    }

    // ---- null to empty ------------------------------------------------------------------------

    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    public static CharSequence notNull(CharSequence s) {
        return s == null ? "" : s;
    }

    /**
     * The value's text, or "" for null.
     */
    public static String notNull(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String nullToEmpty(String s) {
        return notNull(s);
    }

    public static String emptyIfNull(String s) {
        return notNull(s);
    }

    public static String defaultString(String s) {
        return notNull(s);
    }

    public static String valueOrEmpty(String s) {
        return notNull(s);
    }

    /**
     * The value's text, or "" for null.
     */
    public static String orEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String valueOf(Object o) {
        return orEmpty(o);
    }

    public static String toText(Object o) {
        return orEmpty(o);
    }

    public static String toDisplayString(Object o) {
        return orEmpty(o);
    }

    public static CharSequence safeText(CharSequence s) {
        return s == null ? "" : s;
    }

    public static CharSequence toDisplayText(CharSequence s) {
        return safeText(s);
    }

    public static CharSequence formatText(CharSequence s) {
        return safeText(s);
    }

    /**
     * The value's text, or null for null.
     */
    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    public static String toStringValue(Object o) {
        return asString(o);
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    /**
     * A dash stands for a missing value.
     */
    public static String displayOrDash(String s) {
        return isBlank(s) ? "-" : s;
    }

    // ---- trimming and cleaning ----------------------------------------------------------------

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String notNullTrimmed(String s) {
        return trimToEmpty(s);
    }

    public static String trimmed(String s) {
        return trimToEmpty(s);
    }

    public static String normalize(String s) {
        return trimToEmpty(s);
    }

    public static String cleanValue(String s) {
        return trimToEmpty(s);
    }

    /**
     * The text without line breaks, "" for null.
     */
    public static String clean(String s) {
        return s == null ? "" : s.replace("\r", "").replace("\n", "");
    }

    /**
     * The text with control characters (line breaks, tabs...) turned into spaces, "" for null.
     */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            out.append(Character.isISOControl(ch) ? ' ' : ch);
        }
        return out.toString();
    }

    /**
     * The text that goes to the clipboard: without surrounding blanks, "" for null.
     */
    public static String clipboardText(String s) {
        return trimToEmpty(s);
    }

    /**
     * The number without grouping separators or blanks, so "1,234.5 " reads as "1234.5".
     */
    public static String normalizeNumber(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != ',' && !Character.isWhitespace(ch)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * The address without surrounding blanks or trailing slashes, so two spellings of one page
     * compare equal; its fragment stays (a web app's route and parameters may follow the '#').
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * A key made from a name: lower case, with every run of other characters than letters and
     * digits turned into one underscore.
     */
    public static String toKey(String name) {
        if (name == null) {
            return null;
        }
        return name.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
    }

    // ---- equality -----------------------------------------------------------------------------

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areSame(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSame(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameAs(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualTo(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualObject(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean objectEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqualSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean matches(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean matchesStatus(Object status, Object other) {
        return Objects.equals(status, other);
    }

    public static boolean isSameGroup(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameName(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameTag(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameAccount(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isAccountMatch(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalLocales(Locale a, Locale b) {
        return Objects.equals(a, b);
    }

    public static boolean intEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean intsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualInt(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isIntEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean notEquals(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean isDifferent(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean stringEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqualStr(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqualStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean areStringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameConIdEx(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameConIdEx(app.contracts.ComboContract a, app.contracts.ComboContract b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameVersion(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean sameText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * Compares the characters, whatever the CharSequence classes (a String and a Spanned with the
     * same text are equal).
     */
    public static boolean equalsCharSequence(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        return a.toString().contentEquals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isSameIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean matchesIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isSameUrl(String a, String b) {
        return Objects.equals(normalizeUrl(a), normalizeUrl(b));
    }

    // ---- contents -----------------------------------------------------------------------------

    public static boolean containsText(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * Whether the text holds the delimiter.
     */
    public static boolean matchesDelimiter(String delimiter, String text) {
        return containsText(text, delimiter);
    }

    /**
     * Whether the text is a mobile country code: three digits.
     */
    public static boolean isCountryCode(String s) {
        return s != null && s.length() == 3 && isNumeric(s);
    }

    /**
     * Whether the text is a non-empty run of decimal digits.
     */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ids the app reserves: a plain decimal from 1 to 99 (WatchlistToCcpStorageMgr.isReservedIdString).
     */
    public static boolean isReservedId(String id) {
        return atws.shared.ccpcloud.WatchlistToCcpStorageMgr.isReservedIdString(id);
    }

    // ---- numbers ------------------------------------------------------------------------------

    public static boolean isZero(Number n) {
        return n != null && n.doubleValue() == 0;
    }

    /**
     * Integer.MAX_VALUE marks an unset value.
     */
    public static boolean isUnset(int value) {
        return value == UNSET;
    }

    public static boolean isUndefined(int value) {
        return value == UNSET;
    }

    public static boolean isSet(int value) {
        return value != UNSET;
    }

    /**
     * Ids are positive; zero, negative (View.NO_ID) and unset ids are invalid.
     */
    public static boolean isInvalidId(int id) {
        return id <= 0 || id == UNSET;
    }

    public static boolean isInvalidId(Integer id) {
        return id == null || isInvalidId(id.intValue());
    }

    public static boolean isValidId(int id) {
        return !isInvalidId(id);
    }

    /** A text id is valid when it has some text. */
    public static boolean isValidId(String id) {
        return isNotEmpty(id);
    }

    public static boolean isInvalid(int id) {
        return isInvalidId(id);
    }

    /**
     * The resource id 0 names no resource, nor does Integer.MAX_VALUE, which callers keep for "no
     * message" (BaseLinksLogic.setState).
     */
    public static boolean isNoResource(int resId) {
        return resId == 0 || resId == Integer.MAX_VALUE;
    }

    public static boolean isGreater(Number a, Number b) {
        return a != null && b != null && a.doubleValue() > b.doubleValue();
    }

    /**
     * Boolean.TRUE, or a text reading "true" in any case.
     */
    public static boolean isTrue(Object flag) {
        return flag instanceof Boolean ? (Boolean) flag : flag != null && "true".equalsIgnoreCase(flag.toString().trim());
    }

    /**
     * The id that stands for a record whose own id is not known yet.
     */
    public static Long placeholderId() {
        return Long.valueOf(UNSET);
    }

    public static String zeroPad(int number, int length) {
        StringBuilder out = new StringBuilder(Integer.toString(Math.abs(number)));
        while (out.length() < length) {
            out.insert(0, '0');
        }
        if (number < 0) {
            out.insert(0, '-');
        }
        return out.toString();
    }

    /**
     * A number with two decimals and a percent sign; text is given the sign as it is.
     */
    public static String formatPercent(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return String.format(Locale.US, "%.2f%%", ((Number) value).doubleValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() || text.endsWith("%") ? text : text + "%";
    }

    /**
     * The same for a price given as text; text that is not a plain number is kept as it is.
     */
    public static String formatPrice(String price) {
        if (price == null) {
            return "";
        }
        try {
            return formatPrice(new java.math.BigDecimal(price.trim()));
        } catch (NumberFormatException e) {
            // a price text that is not a plain number (already formatted) stays as it is
            return price;
        }
    }

    /**
     * A price as plain decimal text, without a trailing ".0" on whole values.
     */
    public static String formatPrice(Number price) {
        if (price == null) {
            return "";
        }
        java.math.BigDecimal d = new java.math.BigDecimal(price.toString()).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
    }

    /**
     * An order status as its text code (trimmed); null when blank.
     */
    public static String parseStatus(String status) {
        return isBlank(status) ? null : status.trim();
    }

    // ---- versions -----------------------------------------------------------------------------

    /**
     * The leading dotted number of a version name: "114.0.5735.196 (beta)" gives
     * "114.0.5735.196"; null when the name has none.
     */
    public static String extractVersion(String versionName) {
        if (versionName == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(versionName);
        return m.find() ? m.group() : null;
    }

    /**
     * Compares the actual version with the required one, number by number: negative when the
     * actual version is older, 0 when equal, positive when newer. Missing numbers count as 0.
     *
     * @throws IllegalArgumentException when either version does not match the pattern
     */
    public static int compareVersions(String required, String actual, String pattern) {
        Pattern p = Pattern.compile(pattern);
        if (required == null || actual == null || !p.matcher(required).matches() || !p.matcher(actual).matches()) {
            throw new IllegalArgumentException("cannot compare \"" + required + "\" with \"" + actual + "\"");
        }
        String[] req = required.trim().split("\\s*\\.\\s*");
        String[] act = actual.trim().split("\\s*\\.\\s*");
        for (int i = 0; i < Math.max(req.length, act.length); i++) {
            long r = i < req.length && !req[i].isEmpty() ? Long.parseLong(req[i]) : 0;
            long a = i < act.length && !act[i].isEmpty() ? Long.parseLong(act[i]) : 0;
            if (a != r) {
                return a < r ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- builders, lists, json ----------------------------------------------------------------

    /**
     * Replaces every occurrence of the pattern in the buffer.
     */
    public static void replaceAll(StringBuilder buffer, String pattern, String value) {
        if (buffer == null || isEmpty(pattern)) {
            return;
        }
        String replacement = notNull(value);
        int index = buffer.indexOf(pattern);
        while (index >= 0) {
            buffer.replace(index, index + pattern.length(), replacement);
            index = buffer.indexOf(pattern, index + replacement.length());
        }
    }

    /**
     * The first value of the map in its iteration order, null when empty.
     */
    public static <V> V firstOf(Map<?, V> map) {
        return isEmpty(map) ? null : map.values().iterator().next();
    }

    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * A result was received.
     */
    public static boolean isDecisive(Object result) {
        return result != null;
    }

    // ---- bytes --------------------------------------------------------------------------------

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The bytes as lower-case hex, two digits each.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static String encode(byte[] bytes) {
        return bytesToString(bytes);
    }

    /**
     * The bytes of a hex text; null for null or a text of odd length or with other characters.
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Exactly length bytes: a longer array keeps its last bytes, a shorter one is padded with
     * leading zeros (as for big-endian numbers).
     */
    public static byte[] fitToLength(byte[] bytes, int length) {
        byte[] out = new byte[length];
        if (bytes == null) {
            return out;
        }
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    /**
     * The text xor-ed with the key and written as hex; decrypt reverses it.
     */
    public static String encrypt(String text, byte[] key) {
        return text == null ? null : bytesToString(utils.StringUtils.xorBytes(text.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String decrypt(String hex, byte[] key) {
        byte[] bytes = decode(hex);
        return bytes == null ? null : new String(utils.StringUtils.xorBytes(bytes, key), StandardCharsets.UTF_8);
    }

    // ---- resources and system services --------------------------------------------------------

    public static String getString(int id) {
        return StringResources.getString(id);
    }

    public static int getDimension(int id) {
        return StringResources.getDimension(id);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }
}
