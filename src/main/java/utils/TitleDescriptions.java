/*
 * Reads R.string by reflection and records every int field by name. It pairs each name that ends
 * in a description suffix with the field of the stripped name. Both ids are then resolved through
 * the app's Resources. A static block fills the map when the class loads, and refresh rebuilds it.
 */
package utils;

import android.content.res.Resources;

import atws.app.R;
import atws.app.TwsApp;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Descriptions of settings, found by the text of their titles. A string resource NAME whose
 * sibling NAME_DESC (or NAME_DESCRIPTION) exists describes the setting titled with NAME's text.
 * refresh() reads them again in the current language.
 */
public abstract class TitleDescriptions {

    private static final String[] SUFFIXES = {"_DESC", "_DESCRIPTION"};

    public static final Map<String, CharSequence> byTitle = new ConcurrentHashMap<>();

    static {
        refresh();
    }

    public static void refresh() {
        TwsApp app = TwsApp.getInstance();
        // When no app instance exists, nothing is read and the map keeps its current entries,
        // which are empty on first load.
        if (app == null) {
            return;
        }
        Resources resources = app.getResources();
        Map<String, Integer> ids = new java.util.HashMap<>();
        for (Field field : R.string.class.getFields()) {
            // Only int fields are resource ids, so fields of any other type are skipped.
            if (field.getType() == int.class) {
                try {
                    ids.put(field.getName(), field.getInt(null));
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and left out, so no description
                    // pairing can use it.
                    CommonUtils2.logWarning("TitleDescriptions: cannot read R.string." + field.getName());
                }
            }
        }
        Map<String, CharSequence> found = new java.util.HashMap<>();
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            for (String suffix : SUFFIXES) {
                String name = entry.getKey();
                if (name.endsWith(suffix)) {
                    // For example, "FOO_DESC" loses the five characters of "_DESC" and gives
                    // "FOO". A suffixed name that has no such sibling adds nothing.
                    Integer titleId = ids.get(name.substring(0, name.length() - suffix.length()));
                    if (titleId != null) {
                        // If two titles have the same text, the later entry replaces the earlier
                        // one. getText keeps any styling in the description.
                        found.put(resources.getString(titleId), resources.getText(entry.getValue()));
                    }
                }
            }
        }
        // The new entries replace the old ones only after every resource has been read, so an
        // exception while reading leaves the previous map untouched.
        byTitle.clear();
        byTitle.putAll(found);
    }
}
