package ssoserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a link or SSO page opens: the app's web view, the system browser, a custom tab, or the
 * system app that handles the link (else the web view).
 */
public enum BrowserType {
    INTERNAL,
    EXTERNAL,
    CHROME_TABS,
    SYSTEM_APP_OR_INTERNAL;

    /** Whether the link may open in the app's own web view. */
    public boolean allowOpenInternally() {
        return this == INTERNAL || this == SYSTEM_APP_OR_INTERNAL;
    }

    public static BrowserType browserType(boolean internal) {
        return internal ? INTERNAL : EXTERNAL;
    }

    /** Parameters telling a web app where it may open links. */
    public static Map<String, String> capabilities() {
        Map<String, String> map = new HashMap<>();
        StringBuilder types = new StringBuilder();
        for (BrowserType type : values()) {
            if (types.length() > 0) {
                types.append(',');
            }
            types.append(type.name());
        }
        map.put("browserTypes", types.toString());
        return map;
    }
}
