/*
 * Looks up a string resource's text by its id, through StringResources.
 */
package app.text;

import resources.StringResources;

/**
 * Texts of string resources.
 */
public abstract class TextResources {
    public static String getString(int stringRes) {
        return StringResources.getString(stringRes);
    }
}
