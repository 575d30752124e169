package tracking;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The actions of the web apps' telemetry events, as the app's telemetry names them: a click ("c"),
 * a screen opened ("open") or closed ("close"). Others are not reported.
 */
public final class WebActions {

    private static final Map<String, String> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("c", "c");
        ACTIONS.put("click", "c");
        ACTIONS.put("tap", "c");
        ACTIONS.put("open", "open");
        ACTIONS.put("show", "open");
        ACTIONS.put("close", "close");
        ACTIONS.put("hide", "close");
    }

    private WebActions() {
    }

    /** The app's action of the web action, null when it is not reported. */
    public static String toAction(String webAction) {
        return webAction == null ? null : ACTIONS.get(webAction.trim().toLowerCase(Locale.US));
    }
}
