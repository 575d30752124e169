/*
 * Static string helpers: splitting and tokenizing, concatenation that skips nulls, in-place
 * search, delete and replace on StringBuffer, regex filters for number text, escape decoding,
 * buy/sell label swapping, tests on "code|category" entries, line breaking at a word, and encoding
 * that passes through CipherProvider, MacCipher and ConfigHolder. removeAll and replaceAllIn both
 * find their matches with indexOfIn and delete through the StringBuffer. The only shared state is
 * the replacements table, filled once when the class loads and read by translate, plus the
 * constant arrays.
 */
package utils;

import com.connection.auth2.CipherProvider;
import app.contracts.SecurityType;
import crypto.CipherPolicy;
import logging.MacCipher;
import logging.StringChecks;
import app.logging.StringSplitter;
import app.strings.LocalizedStrings;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Various static utility methods fot strings.
 */
public abstract class StringUtils {
    /**
     * Maps the localized buy label to the sell label and the sell label to the buy label;
     * translate scans the text for every key of this table.
     */
    public final static Hashtable replacements = new Hashtable();

    static {
        replacements.put(LocalizedStrings.getString(LocalizedStrings.buy), LocalizedStrings.getString(LocalizedStrings.sell));
        replacements.put(LocalizedStrings.getString(LocalizedStrings.sell), LocalizedStrings.getString(LocalizedStrings.buy));
    }

    public final static char[] DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public final static String[] CATEGORIES = new String[]{"", "", "mobile", "northwind", "traders"};

    /**
     * Tokenizes.
     *
     * @param input     input string
     * @param delimiter delimiter
     * @return list of tokens
     */
    public static List tokenize(final String input, final String delimiter) {
        // How empty tokens and delimiters are treated is up to StringSplitter; this loop only
        // copies its tokens into a new list in the order they come.
        final StringSplitter st = new StringSplitter(input, delimiter, true);
        List out = new ArrayList();
        while (st.hasMoreTokens()) {
            out.add(st.nextToken());
        }
        return out;
    }

    /**
     * The parts joined in order; null parts are left out.
     */
    public static String concatAll(String... parts) {
        // Zero arguments or only null arguments give an empty string.
        final StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static String clean(String s) {
        // Input that StringChecks reports as empty gives "" rather than null; otherwise every "\n"
        // is dropped, so "a\nb" gives "ab".
        return StringChecks.isNotEmpty(s) ? s.replace("", "").replace("\n", "") : "";
    }

    public static void removeAll(StringBuffer parent, String pattern) {
        final int length = pattern.length();
        int index = 0;
        // The search resumes at the deletion point, not at 0, so a match that a deletion forms
        // starting before that point stays: removing "ab" from "aabb" leaves "ab".
        while ((index = indexOfIn(parent, pattern, index)) != -1) {
            parent.delete(index, index + length);
        }
    }

    /**
     * Removes invalid chars from number. Returns only number related chars.
     */
    public static String keepNumeric(String input) {
        // For example "-1,234.5 USD" gives "-1,234.5".
        return removeMatches(input, "[^0-9.,\\-]");
    }

    /**
     * Removes invalid chars from number. Returns number related chars and /
     */
    public static String keepNumericWithSlash(String input) {
        // Trimming before and after keeps spaces only between the parts, so " 1 1/2 " gives "1
        // 1/2".
        return removeMatches(input.trim(), "[^0-9.,\\-/ ]").trim();
    }

    public static String keepNumericWithQuote(String str) {
        // Also keeps the apostrophe, so "101'16" comes back unchanged.
        return removeMatches(str, "[^0-9.,\\-']");
    }

    public static String filterNumeric(int secType, int actionType, String text) {
        // Any non-zero secType picks the apostrophe filter whatever actionType is; with secType 0,
        // actionType 0 picks the plain filter and any other actionType keeps slashes and spaces,
        // so (0, 1, "1 1/2x") gives "1 1/2".
        if (secType != 0) {
            return keepNumericWithQuote(text);
        } else if (actionType == 0) {
            return keepNumeric(text);
        } else {
            return keepNumericWithSlash(text);
        }
    }

    /**
     * Strips leading non-numeric chars, then removes all remaining chars other than digits, '.' and '-'.
     */
    public static String extractNumber(String input) {
        // "Price: -12.5 USD" loses "Price: " in the first pass and " USD" in the second, giving
        // "-12.5".
        return input.trim().replaceAll("^[^0-9.-]+", "").replaceAll("[^0-9.-]", "");
    }

    public static String replaceAll2(final String parent, final String pattern, final String value) {
        // The work is done on a copy, so the caller's String is left as it was.
        final StringBuffer buf = new StringBuffer(parent);
        replaceAllIn(buf, pattern, value);
        return buf.toString();
    }

    /**
     * Replace all matching substrings by value.
     * Removes matched substrings if value is empty.
     * No match lies wholly inside an inserted value, so a value that contains the pattern ends;
     * a match may still start in it and run on into the text after it, so "  " by " " collapses
     * any run of spaces.
     */
    public static void replaceAllIn(final StringBuffer parent, final String pattern, final String value) {
        final int length = pattern.length();
        int index = 0;
        while ((index = indexOfIn(parent, pattern, index)) != -1) {
            parent.delete(index, index + length);
            // With an empty value this is a plain deletion and index stays where it is, as in
            // removeAll.
            if (StringChecks.isNotEmpty(value)) {
                parent.insert(index, value);
                // The step is the value's length minus the pattern's length plus one, never
                // negative: "a" replaced by "ab" steps 2, just past the inserted text, while "  "
                // by " " steps 0 and checks the same place again.
                index += Math.max(0, value.length() - length + 1);
            }
        }
    }

    public static String translate(String strVal, char from_to) {
        // Only the 'S' direction with non-empty text is translated; every other input comes back
        // as it is.
        if ('S' == from_to && !StringChecks.isEmpty(strVal)) {
            int nextPos = 0;
            final StringBuffer buf = new StringBuffer();
            // The condition never becomes false, because nextPos only grows from 0; the loop ends
            // through the break once no key occurs at or after nextPos.
            while (nextPos >= 0) {
                String foundKey = null;
                int foundPos = -1;
                final Enumeration keys = replacements.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    final int keyPos = strVal.indexOf(key, nextPos);
                    // Keeps the earliest occurrence found among all keys; on a tie the key
                    // enumerated first wins, since the test is a strict less-than.
                    if (foundPos == -1 || keyPos >= 0 && keyPos < foundPos) {
                        foundPos = keyPos;
                        foundKey = key;
                    }
                }
                if (foundPos >= 0) {
                    buf.append(strVal.substring(nextPos, foundPos));
                    buf.append(replacements.get(foundKey));
                    // Scanning continues after the replaced key, so text just inserted is never
                    // swapped back: with labels "Buy" and "Sell", "Buy then Sell" gives "Sell then
                    // Buy".
                    nextPos = foundPos + foundKey.length();
                } else {
                    buf.append(strVal.substring(nextPos));
                    break;
                }
            }
            return buf.toString();
        } else {
            return strVal;
        }
    }

    /**
     * Splits str into tokens using delimiter.
     */
    public static List<String> split(final String str, final String delimiter) {
        final int delimLength = delimiter.length();
        final int strLength = str.length();
        final List<String> retval = new ArrayList<>();
        int start = 0;
        // "a,,b" with "," gives ["a", "", "b"] and ",a" gives ["", "a"], but a trailing delimiter
        // adds no empty last token ("a," gives ["a"]), and an empty str gives an empty list.
        while (start < strLength) {
            final int next = str.indexOf(delimiter, start);
            if (next == -1) {
                retval.add(str.substring(start));
                start = strLength;
            } else {
                retval.add(str.substring(start, next));
                start = next + delimLength;
            }
        }
        return retval;
    }

    /**
     * Splits str into tokens using delimiter and returns result as StringVector.
     *
     * @param str       String
     * @param delimiter String
     * @return StringVector
     */
    public static StringVector splitToList(final String str, final String delimiter) {
        final int delimLength = delimiter.length();
        final int strLength = str.length();
        final StringVector retval = new StringVector();
        int start = 0;
        // Same scan as split, so empty inner tokens are kept and a trailing delimiter adds no
        // token.
        while (start < strLength) {
            final int next = str.indexOf(delimiter, start);
            if (next == -1) {
                retval.addString(str.substring(start));
                start = strLength;
            } else {
                retval.addString(str.substring(start, next));
                start = next + delimLength;
            }
        }
        return retval;
    }

    /**
     * For future options returns the part of the description before "(" when the description ends with ")".
     * Returns null otherwise.
     */
    public static String extractShortDescription(String contractType, String fullDescription) {
        if (SecurityType.FUTURES_OPTION.matchesCode(contractType) && StringChecks.isNotEmpty(fullDescription)) {
            // The first "(" is used, so "ES Call 4500 (CME) (X)" gives "ES Call 4500".
            final int bracketOffset = fullDescription.indexOf("(");
            if (bracketOffset >= 0 && fullDescription.endsWith(")")) {
                try {
                    return fullDescription.substring(0, bracketOffset).trim();
                } catch (IndexOutOfBoundsException ibe) {
                    CommonUtils2.logErrorWithCause("Failed to parse short description1=" + fullDescription, ibe);
                }
            }
        }
        return null;
    }

    /**
     * Decodes the two hex digits that follow each separator into a char.
     */
    public static String decodeHexSequences(final String str) {
        final StringVector parts = splitToList(str, "");
        final boolean startsWithSeparator = str.startsWith("");
        final StringBuffer buf = new StringBuffer(str.length());
        final int size = parts.size();
        for (int i = 0; i < size; i++) {
            final String part = parts.getString(i);
            // The first part comes before any separator unless the string starts with one, so it
            // is copied without decoding.
            if (i <= 0 && !startsWithSeparator) {
                buf.append(part);
            } else if (part.length() >= 2) {
                // The two hex digits are combined high then low: '4' and '1' give (4 << 4) | 1 =
                // 0x41, which is 'A'; the rest of the part follows unchanged.
                buf.append((char) (Character.digit(part.charAt(0), 16) << 4 | Character.digit(part.charAt(1), 16)));
                buf.append(part.substring(2));
            } else {
                // A part of fewer than two characters cannot hold a hex pair and is copied as it
                // is.
                buf.append(part);
            }
        }
        return buf.toString();
    }

    public static int indexOfIn(final StringBuffer buf, final String pattern, int offset) {
        int bufLen = buf.length();
        int patLen = pattern.length();
        if (patLen == 0) {
            return -1; // an empty pattern marks no place: removing or replacing it must end
        }
        // Tries each start position from offset in turn; a partial match that would run past the
        // end of the buffer fails, and an offset at or past the end returns -1.
        outer:
        for (; offset < bufLen; ++offset) {
            int i = 0;
            int pos = offset;
            while (i < patLen) {
                if (pos >= bufLen || buf.charAt(pos) != pattern.charAt(i)) {
                    continue outer;
                }
                ++i;
                ++pos;
            }
            return offset;
        }
        return -1;
    }

    /**
     * Replaces the first 0x1E placeholder char with the locale's infinity symbol.
     */
    public static String normalizeInfinity(final String str) {
        // The symbol comes from the default locale; a string that already holds it is left
        // unchanged even if it also holds 0x1E.
        final String standardized = DecimalFormatSymbols.getInstance().getInfinity();
        return !StringChecks.isEmpty(str) && !str.contains(standardized) && str.indexOf('\u001e') > -1 ?
                str.replaceFirst(String.valueOf('\u001e'), standardized) :
                str;
    }

    /**
     * Decodes sequences of 0x1B followed by four hex digits into the corresponding char.
     * Strings starting with '#' are returned unchanged.
     */
    public static String decodeEscapes(final String str) {
        final char[] src = str.toCharArray();
        if (src.length > 0 && src[ 0 ] == '#') {
            return str;
        }
        final int fromLen = src.length;
        final char[] target = new char[ 2 * fromLen ];
        int from = 0;
        int to = 0;
        while (from < fromLen) {
            final char ch = src[ from++ ];
            // 0x1B followed by "0041" decodes to 'A', with the four digits read high to low and
            // either case of letter accepted.
            if (ch == 0x1B) {
                int newch = 0;
                for (int i = 0; i < 4; i++) {
                    final char ch1 = src[ from++ ];
                    switch (ch1) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            newch = (newch << 4) + (int) ch1 - (int) '0';
                            break;
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            newch = (newch << 4) + 10 + (int) ch1 - (int) 'A';
                            break;
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            newch = (newch << 4) + 10 + (int) ch1 - (int) 'a';
                            break;
                        default:
                            // One bad digit stops decoding altogether and returns the whole input,
                            // including escapes that were already decoded.
                            CommonUtils2.logError("Malformed 0x1Bxxxx encoding:" + str);
                            return str;
                    }
                }
                target[ to++ ] = (char) newch;
            } else {
                target[ to++ ] = ch;
            }
        }
        return new String(target, 0, to);
    }

    public static boolean hasEntries(List list) {
        return containsIn(list, "");
    }

    public static boolean isListedIn(final String list) {
        return containsInCsv(list, "");
    }

    public static boolean containsInCsv(final String csv, final String item) {
        // Each comma-separated piece is tested as a "code|category" entry, so "A|x,B|y" contains
        // "y".
        final List list = Arrays.asList(csv.split(","));
        return containsIn(list, item);
    }

    public static boolean containsIn(final Collection list, final String item) {
        for (Object element : list) {
            // Each element must be a String; the element is split at '|' and only the text after
            // the first '|' is searched.
            final String str = (String) element;
            final String[] categoryList = str.split("\\|");
            // The test is a substring test, so "B|xy" also matches "y"; elements without '|' never
            // match.
            if (categoryList.length > 1 && categoryList[ 1 ].contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static String truncateAtWord(final String str, int maxLen) {
        if (StringChecks.isNotEmpty(str)) {
            final int len = str.length();
            // Rather than cutting the text, this replaces the space closest to its middle with a
            // line break.
            if (len > maxLen) {
                final int shortenLen = len / 2;
                int spaceIndex = str.indexOf(' ', shortenLen);
                int spaceRIndex = str.lastIndexOf(' ', shortenLen);
                if (spaceIndex == -1) {
                    return spaceRIndex != -1 ? insertNewlineAt(str, spaceRIndex) : str;
                } else if (spaceRIndex == -1) {
                    return spaceIndex != -1 ? insertNewlineAt(str, spaceIndex) : str;
                } else {
                    // For "hello big world" with maxLen 10, the middle is 7 and the spaces lie at
                    // 5 and 9; both are 2 away, and a tie picks the later one, giving "hello
                    // big\nworld".
                    return insertNewlineAt(str, shortenLen - spaceRIndex < spaceIndex - shortenLen ? spaceRIndex : spaceIndex);
                }
            }
        }
        return str;
    }

    public static String insertNewlineAt(final String str, int index) {
        // The character at index is replaced, not kept, so the length stays the same.
        return str.substring(0, index) + "\n" + str.substring(index + 1);
    }

    /**
     * Removes all matches of the regex from the string.
     * Returns the input unchanged if it is null or empty.
     */
    public static String removeMatches(final String str, final String matcher) {
        // matcher is a regular expression, not literal text.
        return StringChecks.isEmpty(str) ? str : str.replaceAll(matcher, "");
    }

    /**
     * Encrypts symbol and encodes each byte as two letters from 'a' to 'p'.
     *
     * @param symbol symbol to encode
     */
    public static String encodeToLetters(final String symbol) {
        if (StringChecks.isEmpty(symbol)) {
            return symbol;
        } else {
            try {
                final CipherProvider cipher = CipherProvider.getInstance();
                byte res[] = cipher.encrypt(symbol.getBytes());
                final StringBuilder strBuilder = new StringBuilder();
                for (byte aRes : res) {
                    // Masking after the shift keeps negative bytes in 0 to 15: byte 0x3F becomes
                    // "dp" and byte -1 becomes "pp", so the output is twice as long as the
                    // encrypted bytes.
                    char hi = (char) (((aRes >> 4) & 0xF) + 'a');
                    char lo = (char) (((aRes) & 0xF) + 'a');
                    strBuilder.append(hi);
                    strBuilder.append(lo);
                }
                return strBuilder.toString();
            } catch (Exception e) {
                // Any failure in encryption is logged and the method returns null.
                CommonUtils2.logException(e);
            }
        }
        return null;
    }

    /**
     * Encrypts the string into lowercase letters of the same length.
     */
    public static String encryptLetters(final String str) {
        if (StringChecks.isEmpty(str)) {
            return str;
        } else if (str.length() > 63) {
            CommonUtils2.logError("encrypt: too long string");
            return str;
        } else {
            final StringBuffer result = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                char ch1 = (char) (((ch ^ "".charAt(i)) % 26) + 'a');
                result.append(ch1);
            }
            return result.toString();
        }
    }

    public static String encryptSmart(final String str) {
        // Strings that CipherPolicy flags go through encodeToLetters, whose output is twice the
        // encrypted byte count; the rest go through encryptLetters, which keeps the length.
        return StringChecks.isEmpty(str) ? str :
                (CipherPolicy.requiresCipher(str) ? encodeToLetters(str) : encryptLetters(str));
    }

    public static String escapeNonAscii(final String str) {
        if (StringChecks.isEmpty(str)) {
            return str;
        }
        final StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 0x80) {
                sb.append(ch);
            } else {
                // Or-ing in 0x10000 forces five hex digits, so dropping the first leaves exactly
                // four with leading zeros: 'é' (0xE9) gives "100e9" and then "00e9".
                String hex = Integer.toHexString(ch | 0x10000);
                sb.append("" + hex.substring(1));
                escaped = true;
            }
        }
        // When nothing needed escaping, the original instance is returned.
        return escaped ? sb.toString() : str;
    }

    public static byte[] xorWithEmptyKey(final byte[] data) {
        return xorBytes(data, "".getBytes());
    }

    /**
     * Replaces all occurrences of symb in str with its encoded form.
     */
    public static String replaceEncoded(String str, final String symb) {
        if (!StringChecks.isEmpty(str) && !StringChecks.isEmpty(symb)) {
            // The encoded form is computed once and used for every occurrence; Pattern.quote makes
            // symb match literally.
            final String encoded = encodeToLetters(symb);
            str = str.replaceAll(Pattern.quote(symb), encoded);
        }
        return str;
    }

    public static String decryptWithMac(final String str) {
        if (str == null) {
            return null;
        }
        // Decoding runs before the ConfigHolder check; a missing holder or a failed decode both
        // give null, and the holder's secret bytes act as the key.
        final byte[] encrypted = MacCipher.decode(str);
        final ConfigHolder configHolder = ConfigHolder.current();
        if (configHolder == null) {
            CommonUtils2.logError("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }
        return encrypted != null ? MacCipher.decrypt(encrypted, configHolder.getSecret().getBytes()) : null;
    }

    public static byte[] xorBytes(final byte[] str, final byte[] secretArray) {
        byte[] result = new byte[ str.length ];
        final byte[] secret = secretArray;
        final int secretLen = secret.length;
        for (int i = 0; i < str.length; i++) {
            // The key repeats over the data: five data bytes with a two-byte key use key bytes 0,
            // 1, 0, 1, 0, and the result has the data's length.
            result[ i ] = (byte) ((str[ i ] ^ secret[ i % secretLen ]) & 0xff);
        }
        return result;
    }

    public static String encryptWithMac(final String str) {
        if (str == null) {
            return null;
        }
        final ConfigHolder configHolder = ConfigHolder.current();
        if (configHolder == null) {
            CommonUtils2.logError("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }
        // Mirrors decryptWithMac: encrypted with the holder's secret bytes, then turned into text
        // by MacCipher.encode.
        final byte[] encrypted = MacCipher.encrypt(str.intern(), configHolder.getSecret().getBytes());
        return MacCipher.encode(encrypted);
    }

    public static String capitalizeWords(final String str) {
        if (StringChecks.isEmpty(str)) {
            return str;
        }
        // Splitting on spaces merges runs of spaces and drops leading and trailing ones, so "
        // hello   world" gives "Hello World"; the rest of each word is left as it is, so "iBM"
        // gives "IBM".
        final StringTokenizer st = new StringTokenizer(str, " ");
        String retval = "";
        while (st.hasMoreTokens()) {
            final String key = st.nextToken();
            retval += Character.toUpperCase(key.charAt(0));
            if (key.length() > 1) {
                retval += key.substring(1);
            }
            if (st.hasMoreTokens()) {
                retval += ' ';
            }
        }
        return retval;
    }

    public static String concat(final String s1, final String s2) {
        // concat through concat6 pass their arguments on, filling the unused places with null, so
        // all of them skip null arguments and all-null input gives "".
        return concat2(s1, s2);
    }

    public static String concat2(final Object o1, final Object o2) {
        return concat3(o1, o2, null);
    }

    public static String concat3(final Object o1, final Object o2, final Object o3) {
        StringBuffer str = new StringBuffer();
        if (o1 != null) {
            str.append(o1);
        }
        if (o2 != null) {
            str.append(o2);
        }
        if (o3 != null) {
            str.append(o3);
        }
        return str.toString();
    }

    public static String concat4(final Object o1, final Object o2, final Object o3, final Object o4) {
        return concat5(o1, o2, o3, o4, null);
    }

    public static String concat5(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5) {
        return concat6(o1, o2, o3, o4, o5, null);
    }

    public static String concat6(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6) {
        return concat7(o1, o2, o3, o4, o5, o6, null);
    }

    public static String concat7(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7) {
        StringBuilder str = new StringBuilder();
        if (o1 != null) {
            str.append(o1);
        }
        if (o2 != null) {
            str.append(o2);
        }
        if (o3 != null) {
            str.append(o3);
        }
        if (o4 != null) {
            str.append(o4);
        }
        if (o5 != null) {
            str.append(o5);
        }
        if (o6 != null) {
            str.append(o6);
        }
        if (o7 != null) {
            str.append(o7);
        }
        return str.toString();
    }

    public static String formatWithSuffix(int val, String suffix) {
        // (5, "X") gives "5@X"; an empty suffix gives "5".
        return StringChecks.isEmpty(suffix) ? String.valueOf(val) : (String.valueOf(val) + '@' + suffix);
    }

    public static String firstValidPrefix(final List list) {
        if (CommonUtils2.isCollectionEmpty(list)) {
            return null;
        }
        for (final Object element1 : list) {
            final String str = (String) element1;
            if (isListedIn(str)) {
                // An element made only of '|' characters splits into no parts, which is why the
                // length is checked before taking the text before the first '|'.
                final String[] category = str.split("\\|");
                return category.length > 0 ? category[ 0 ] : null;
            }
        }
        return null;
    }

    /** The first maxLen characters of the text; shorter text and null come back as they are. */
    public static String truncate(final String str, int maxLen) {
        return str == null || str.length() <= maxLen ? str : str.substring(0, maxLen);
    }

    /** As truncate, with "..." marking that the text was cut. */
    public static String abbreviate(final String str, int maxLen) {
        // The marker comes on top of maxLen characters, so the result can be up to maxLen + 3
        // long.
        return str == null || str.length() <= maxLen ? str : str.substring(0, maxLen) + "...";
    }

    /**
     * The price without the letter mark a price label may start with ("C12.50" for a closing
     * price gives "12.50"); other text comes back as it is.
     */
    public static String removePricePrefixIfNeeded(final String price) {
        if (StringChecks.isEmpty(price)) {
            return price;
        }
        int i = 0;
        // Every leading letter is removed, not just one: "AB12" gives "12", and text made only of
        // letters gives "".
        while (i < price.length() && Character.isLetter(price.charAt(i))) {
            i++;
        }
        return price.substring(i);
    }

    public static boolean hasControlChars(final String str) {
        if (StringChecks.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Anything below 32, such as tab or newline, counts, and so does any character from
            // 128 up, such as 'é'.
            if (ch >= 128 || ch <= 31) {
                return true;
            }
        }
        return false;
    }
}
