package atws.shared.recurringinvestment;

import app.logging.StringUtils;

/**
 * How often a recurring investment runs, as the server names it ("frequency" of the investment).
 */
public enum RecurringInvFrequency {
    DAILY("DAILY", "Daily"),
    WEEKLY("WEEKLY", "Weekly"),
    BIWEEKLY("BIWEEKLY", "Every two weeks"),
    MONTHLY("MONTHLY", "Monthly"),
    QUARTERLY("QUARTERLY", "Quarterly");

    private final String m_codeName;
    private final String m_displayName;

    RecurringInvFrequency(String codeName, String displayName) {
        m_codeName = codeName;
        m_displayName = displayName;
    }

    /**
     * Null for an unknown or missing code.
     */
    public static RecurringInvFrequency getByCodeName(String codeName) {
        for (RecurringInvFrequency frequency : values()) {
            if (StringUtils.areEqual(frequency.m_codeName, codeName)) {
                return frequency;
            }
        }
        return null;
    }

    public String displayName() {
        return m_displayName;
    }
}
