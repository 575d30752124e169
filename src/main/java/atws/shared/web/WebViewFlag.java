/*
 * Named web view flags kept as lists of key strings. addFlag returns a new list with a flag's key
 * added at most once, and the checks search such lists by substring.
 */
package atws.shared.web;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebViewFlag {
    public static final WebViewFlag LONG_DISCLOSURE = new WebViewFlag("long_disclosure");
    public static final WebViewFlag IGNORE_SAFE_AREA = new WebViewFlag("ignore_safe_area");
    public static final WebViewFlag HIGHLIGHT_NAV_ITEM = new WebViewFlag("highlight_nav_item");
    public static final WebViewFlag HIDE_TOOLBAR = new WebViewFlag("hide_toolbar");
    public final String key;

    public WebViewFlag(String key) {
        this.key = key;
    }

    /**
     * Never changes the given list; a null list yields a new list holding only the flag's key.
     */
    public static List addFlag(List list, WebViewFlag webViewFlag) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            arrayList.addAll(list);
        }
        // Duplicates are checked by key, so adding HIDE_TOOLBAR twice leaves a single
        // "hide_toolbar".
        if (!arrayList.contains(webViewFlag.getKey())) {
            arrayList.add(webViewFlag.getKey());
        }
        return arrayList;
    }

    public static final boolean containsFlag(WebViewFlag webViewFlag, List list) {
        if (CommonUtils2.isNotEmpty(list)) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                // Matches by substring, so an entry "long_disclosure_x" counts as LONG_DISCLOSURE;
                // entries must be Strings or the cast throws.
                if (((String) it.next()).contains(webViewFlag.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasLongDisclosure(List list) {
        return containsFlag(LONG_DISCLOSURE, list);
    }

    public static boolean isNotLongDisclosure(List list) {
        return !containsFlag(LONG_DISCLOSURE, list);
    }

    public static boolean shouldIgnoreSafeArea(List list) {
        // A long disclosure overrides the safe-area flag: ["long_disclosure","ignore_safe_area"]
        // returns false.
        return containsFlag(LONG_DISCLOSURE, list) ? false : containsFlag(IGNORE_SAFE_AREA, list);
    }

    public String getKey() {
        return this.key;
    }
}
