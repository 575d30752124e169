/*
 * A Hashtable keyed by Integer tags whose values are strings or lists of strings, with typed
 * readers that parse on every read. Writers store numbers and booleans in string form, and readers
 * take the first element when the stored value is a list. The int and long readers return 0 or
 * null for a missing or empty value, and log instead of throwing when parsing fails; getDouble
 * lets a parse error propagate.
 */
package app.fix;

import app.logging.StringUtils;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public abstract class FixIntMap extends Hashtable {
    /**
     * Longs are stored as decimal strings, so 42 becomes "42" and getLong or getLongObject parse
     * it back; putLong behaves the same with an int key.
     */
    public Object putLongValue(Integer key, long value) {
        return put(key, String.valueOf(value));
    }

    public Object putLong(int key, long value) {
        return put(key, String.valueOf(value));
    }

    /**
     * Stores the value as given; the string readers cast it to String or List, so only those kinds
     * of value suit them.
     */
    public Object putObject(int key, Object value) {
        return put(key, value);
    }

    /**
     * A missing, empty or non-numeric value gives 0, and only the last case is logged, so 0 cannot
     * be told apart from a stored "0"; getLongObject returns null instead.
     */
    public long getLong(int key) {
        long val = 0;
        String s = getString(key);
        if (!StringUtils.isEmpty(s)) {
            try {
                val = Long.parseLong(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("AbstractMapIntToString.getLong Parse to long error. Input string: " + s);
            }
        }

        return val;
    }

    public Long getLongObject(int key) {
        Long val = null;
        String s = getString(key);
        if (!StringUtils.isEmpty(s)) {
            try {
                val = Long.parseLong(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("AbstractMapIntToString.getLongObject Parse to long error. Input string: " + s);
            }
        }
        return val;
    }

    /**
     * Reads element i of the key's list view, where a single string counts as a one-element list;
     * an index at or past the size gives null, and i must not be negative.
     */
    public String getStringAt(int key, int i) {
        String str = null;
        List l = getListByKey(new Integer(key));
        if (l != null && i < l.size()) {
            str = (String) l.get(i);
        }

        return str;
    }

    public int getInt(int key) {
        int val = 0;
        String s = getString(key);
        if (!StringUtils.isEmpty(s)) {
            try {
                val = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("AbstractMapIntToString.getInt Parse to int error. Input string: " + s);
            }
        }

        return val;
    }

    /**
     * true is stored as "1" and false as "0", which is the form isTrueString reads back.
     */
    public Object putBoolean(int key, boolean val) {
        return put(key, val ? "1" : "0");
    }

    /**
     * Gives null only when the key is absent; an empty or non-numeric string throws
     * NumberFormatException, because no emptiness check or catch surrounds this parse.
     */
    public Double getDouble(int key) {
        String s = getString(key);
        Double val = null;
        if (s != null) {
            val = new Double(Double.parseDouble(s));
        }

        return val;
    }

    public Boolean getBoolean(int key) {
        return toBooleanObject(getString(key));
    }

    public boolean getBool(int key) {
        return isTrueString(getString(key));
    }

    /**
     * True only when the first character is '1', so "1", "10" and "1x" are true while "0", "true"
     * and an empty or null string are false.
     */
    public static boolean isTrueString(String isTrueStr) {
        return !StringUtils.isEmpty(isTrueStr) && isTrueStr.charAt(0) == "1".charAt(0);
    }

    /**
     * Null for a null or empty string; otherwise the same test as isTrueString, boxed.
     */
    public static Boolean toBooleanObject(String boolStr) {
        return StringUtils.isNotEmpty(boolStr) ? new Boolean(isTrueString(boolStr)) : null;
    }

    /**
     * Returns the NUL character (char 0) for a null or empty string, so getChar gives 0 for an
     * absent key.
     */
    public static char firstChar(String strArg) {
        return StringUtils.isEmpty(strArg) ? (char) 0 : strArg.charAt(0);
    }

    public static Character toCharacterObject(String vanillaString) {
        return StringUtils.isEmpty(vanillaString) ? null : new Character(vanillaString.charAt(0));
    }

    public char getChar(int key) {
        return firstChar(getString(key));
    }

    public Integer getInteger(int key) {
        Integer val = null;
        String s = getString(key);
        if (!StringUtils.isEmpty(s)) {
            try {
                val = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("AbstractMapIntToString.getInteger Parse to int error. Input string: " + s);
            }
        }

        return val;
    }

    public String getString(int key) {
        return getStringByKey(new Integer(key));
    }

    /**
     * An absent key gives null, and a list value yields its first element; an empty stored list
     * would throw on get(0).
     */
    public String getStringByKey(Integer key) {
        String rv = null;
        Object val = get(key);
        if (val instanceof List) {
            rv = (String) ((List) val).get(0);
        } else {
            rv = (String) val;
        }

        return rv;
    }

    public List getList(int key) {
        return getListByKey(new Integer(key));
    }

    /**
     * Never returns null: it returns the stored list itself (so edits write through), a fixed-size
     * one-element list around a single string, or a new empty list when the key is absent.
     */
    public List getListByKey(Integer key) {
        Object val = get(key);
        if (val instanceof List) {
            return (List) val;
        } else {
            if (val != null) {
                return Arrays.asList((String) val);
            } else {
                return new ArrayList();
            }
        }
    }

    /**
     * Same parsing and fallback to 0 as getInt, for callers that already hold a boxed key.
     */
    public int getIntByKey(Integer key) {
        int val = 0;
        String s = getStringByKey(key);
        if (!StringUtils.isEmpty(s)) {
            try {
                val = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("AbstractMapIntToString.getInt Parse to int error. Input string: " + s);
            }
        }

        return val;
    }

    public Object getObject(int key) {
        return get(new Integer(key));
    }

    public boolean containsIntKey(int key) {
        return containsKey(new Integer(key));
    }
}
