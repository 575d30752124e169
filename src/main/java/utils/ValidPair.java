package utils;

import logging.StringChecks;

public class ValidPair extends KeyValuePair<String, String> {

    public ValidPair(String key, String value) {
        super(key, value);
    }

    public static boolean isValidPair(ValidPair pair) {
        return pair != null && pair.isComplete();
    }

    public boolean isComplete() {
        return StringChecks.isNotEmpty(key) && StringChecks.isNotEmpty(value);
    }

    /** The code of the pair (its key). */
    public String getCode() {
        return key;
    }

    /** The text shown for the pair (its value). */
    public String getLabel() {
        return value;
    }

    public String first() {
        return key;
    }

    public String second() {
        return value;
    }
}
