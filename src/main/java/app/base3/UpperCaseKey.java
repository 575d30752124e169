/*
 * Key compared case-insensitively: the constructor trims and upper-cases the given text, and
 * equality and hash code use only that normalized form.
 */
package app.base3;

import app.logging.StringUtils;

public abstract class UpperCaseKey {

    public String normalizedKey;

    public UpperCaseKey(String key) {
        // Null or empty input stays null, and " abc " becomes "ABC". A blank key becomes an empty
        // string, which isValid rejects.
        normalizedKey = StringUtils.isNotEmpty(key) ? key.trim().toUpperCase() : null;
    }

    public static boolean isValid(UpperCaseKey ucKey) {
        return ucKey != null && StringUtils.isNotEmpty(ucKey.normalizedKey);
    }

    public String getNormalizedKey() {
        return normalizedKey;
    }

    /** The key: its normalized form. */
    public String getKey() {
        return getNormalizedKey();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof UpperCaseKey)) {
            return false;
        } else {
            UpperCaseKey other = (UpperCaseKey) obj;
            return StringUtils.areEqual(normalizedKey, other.normalizedKey);
        }
    }

    @Override
    public int hashCode() {
        // A null key hashes like the empty string, so keys that are equal always have equal
        // hashes.
        return StringUtils.nullToEmpty(normalizedKey).hashCode();
    }
}
