package atws.shared.web;

import app.logging.StringUtils;
import atws.app.R;
import resources.StringResources;

/**
 * The two lens web apps (impact and financial) and where their settings page lives inside them.
 */
public enum Lens {
    IMPACT("impact", R.string.IMPACT_LENS),
    FIN("fin", R.string.FIN_LENS);

    private final String m_codeName;
    private final int m_titleResId;

    Lens(String codeName, int titleResId) {
        m_codeName = codeName;
        m_titleResId = titleResId;
    }

    public static Lens byCodeName(String codeName) {
        for (Lens lens : values()) {
            if (StringUtils.areEqual(lens.m_codeName, codeName)) {
                return lens;
            }
        }
        return null;
    }

    public String codeName() {
        return m_codeName;
    }

    /**
     * The settings page, relative to the lens web app.
     */
    public String settingsRelativeURL() {
        return "settings";
    }

    public String settingsTitle() {
        return StringResources.getString(m_titleResId);
    }
}
