package atws.shared.web;

import android.app.Activity;

import atws.shared.util.ThemeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The web app parameters that follow the host's current state, each under the name the page reads
 * (the same names the handshake sends).
 */
public enum DynamicWebAppParams {
    THEME("theme", false) {
        @Override
        Object valueOf(InjectionHost host) {
            Activity activity = host.getActivity();
            return activity != null ? ThemeUtils.getThemeType(activity).getIdForWebApp() : null;
        }
    },
    TIME_ZONE("tz", false) {
        @Override
        Object valueOf(InjectionHost host) {
            return TimeZone.getDefault().getID();
        }
    };

    private final String m_paramName;
    private final boolean m_sendAsMessage;

    DynamicWebAppParams(String paramName, boolean sendAsMessage) {
        m_paramName = paramName;
        m_sendAsMessage = sendAsMessage;
    }

    abstract Object valueOf(InjectionHost host);

    public String paramName() {
        return m_paramName;
    }

    public boolean sendAsMessage() {
        return m_sendAsMessage;
    }

    /**
     * Name to value of every parameter the host gives a value for.
     */
    public static Map<String, Object> asMapOfNameValue(InjectionHost host) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicWebAppParams param : values()) {
            Object value = param.valueOf(host);
            if (value != null) {
                map.put(param.paramName(), value);
            }
        }
        return map;
    }
}
