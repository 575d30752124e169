/*
 * Lists three notification modes, each keeping its code name string; getByCodeName returns the
 * first mode whose code name equals the given string, or null if none matches.
 */
package atws.shared.fyi;

import app.logging.StringUtils;

import java.util.Arrays;

public enum NotificationMode {

    FYI("FYI"),

    BULLETIN("BULLETIN"),

    TWS_PUSH("TWS_PUSH");

    private final String m_codeName;

    NotificationMode(String codeName) {
        m_codeName = codeName;
    }

    public static NotificationMode getByCodeName(final String codeName) {
        return Arrays
            .stream(NotificationMode.values())
            .filter(mode -> StringUtils.areEqual(codeName, mode.codeName()))
            .findFirst()
            .orElse(null);
    }

    public String codeName() {
        return m_codeName;
    }
}
