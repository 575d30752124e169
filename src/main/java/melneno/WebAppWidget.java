/*
 * Holds per-tab widget lists in static state, parsed from JSON of the shape
 * {"tabs":[{"id":..,"widgets":[{"caption":..,"tag":..}]}]}. A successful parse replaces the whole
 * map, and any parse error sets it to null. getWidgets returns a tab's stored list, or a copy with
 * FAKE_SECTION appended when loaded is set. getTags maps a tab's stored widgets to their tags.
 */
package melneno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger;

@SuppressWarnings("WeakerAccess")
public class WebAppWidget {
    /**
     * Placeholder entry that getWidgets appends when loaded is true.
     */
    public static final WebAppWidget FAKE_SECTION = new WebAppWidget(">>> FAKE SECTION <<<", "fakeId");
    public static boolean loaded;
    public final String caption;
    public final String tag;

    public static String defaultTabId = "fakeId";

    /**
     * Maps tab id to an unmodifiable list of widgets; null before the first successful parse and
     * after a failed one.
     */
    public static Map sectionsByTab = null;

    public WebAppWidget(String caption, String tag) {
        this.caption = caption;
        this.tag = tag;
    }

    public String getCaption() {
        return caption;
    }

    public String getTag() {
        return tag;
    }

    public String caption() {
        return caption;
    }

    public String tag() {
        return tag;
    }

    public static void clearSections() {
        sectionsByTab = null;
    }

    public static void parseSections(String json, Logger log2) {
        // Filled locally and published only at the end, so readers never see a half-built map.
        Map descriptorsPerTab = new HashMap();
        try {
            JSONArray tabs = new JSONObject(json).getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabDef = tabs.getJSONObject(i);

                String tabId = tabDef.getString("id");
                JSONArray jsonSections = tabDef.getJSONArray("widgets");

                List<WebAppWidget> descriptors = new ArrayList<>();
                for (int j = 0; j < jsonSections.length(); j++) {
                    JSONObject jsonSection = jsonSections.getJSONObject(j);
                    String title = jsonSection.getString("caption");
                    String tag = jsonSection.getString("tag");
                    descriptors.add(new WebAppWidget(title, tag));
                }

                // Unmodifiable so callers cannot change the shared lists; getWidgets copies the
                // list before appending to it.
                List list = Collections.unmodifiableList(descriptors);
                descriptorsPerTab.put(tabId, list);
            }
            sectionsByTab = descriptorsPerTab;
        } catch (JSONException e) {
            // Any missing key or wrong type discards every tab, including those parsed before the
            // error, rather than keeping the previous map.
            clearSections();
            new PrefixedLogger(log2, "WebAppCDWidgetsDescriptor").errorWithCause("Can't parse JSON", e);
        }
    }

    public static List<WebAppWidget> getWidgets(String tabId) {
        List<WebAppWidget> list = null;
        if (sectionsByTab != null) {
            list = (List<WebAppWidget>)sectionsByTab.get(tabId);
        }
        // Null for an unknown tab or before parsing; with loaded true, a tab holding two widgets
        // returns a new three-element list that ends with FAKE_SECTION.
        if (list != null) {
            if (loaded) {
                list = new ArrayList(list);
                list.add(FAKE_SECTION);
            }
        }
        return list;
    }

    public static List getTags(String tabId) {
        List list = null;
        // Uses the stored list, so FAKE_SECTION's tag never appears; an unknown tab gives null,
        // while an empty "widgets" array gives an empty list.
        if (sectionsByTab != null && sectionsByTab.containsKey(tabId)) {
            List widgetList = (List)sectionsByTab.get(tabId);
            Objects.requireNonNull(widgetList);
            list = (List) widgetList.stream().map(o -> {
                return tagOf((WebAppWidget)o);
            }).collect(Collectors.toList());
        }
        return list;
    }

    public static String tagOf(WebAppWidget descriptor) {
        return descriptor.tag;
    }
}
