package utils;

/**
 * CommonUtils2 under the name the root activity imports, with a null-safe Boolean read.
 */
public abstract class CoreUtils extends CommonUtils2 {
    public static boolean booleanValue(Boolean value, boolean defaultValue) {
        return valueOrDefaultBoolean(value, defaultValue);
    }
}
