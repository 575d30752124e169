package utils;

/**
 * CommonUtils2 under the name the web app processor imports.
 */
public abstract class MiscUtils extends CommonUtils2 {
}
