package utils;

import logging.StringChecks;

public class ValidPair extends KeyValuePair {

    public ValidPair(String key, String value) {
        super(key, value);
    }

    public static boolean isValidPair(ValidPair pair) {
        return pair != null && pair.isComplete();
    }

    public boolean isComplete() {
        return StringChecks.isNotEmpty(key) && StringChecks.isNotEmpty(value);
    }
}
