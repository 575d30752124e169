/*
 * Maps section-header rows to fixed contract ids. Each constant holds a type and a conid, and get
 * returns the constant whose conid equals the combo contract's conid, or null when the contract is
 * null or nothing matches.
 */
package atws.activity.exercise;

import app.contracts.ComboContract;

enum OptionExerciseListSectionRowType {

    LONG_POSITIONS_SECTION (1, -123),
    SHORT_POSITIONS_SECTION (1, -234),
    ;

    private final int m_type;
    private final int m_conid;

    OptionExerciseListSectionRowType(int type, int conid) {
        m_type = type;
        m_conid = conid;
    }

    public int conid() {
        return m_conid;
    }

    public int type() {
        return m_type;
    }

    public static OptionExerciseListSectionRowType get(ComboContract contract) {
        if (contract == null) return null;
        int conid = contract.getConId();
        for (OptionExerciseListSectionRowType type: values()) {
            if (type.conid() == conid) {
                return type;
            }
        }
        return null;
    }

}
