/*
 * Lists the three one-cancels-another group types, each pairing a string code name with a
 * cancel-on-fill flag that is true only for CancelOnFillWBlock; getByCodeName turns a stored code
 * name back into its constant.
 */
package atws.activity.orders.oca;

/**
 * OCA group types.
 */
public enum OneCancelsAnotherGroupType {
    CancelOnFillWBlock("CancelOnFillWBlock", true),
    ReduceOnFillWBlock("ReduceOnFillWBlock", false),
    ReduceOnFillNonBlock("ReduceOnFillNonBlock", false);

    private final String m_codeName;
    private final boolean m_isCancelOnFill;

    OneCancelsAnotherGroupType(String codeName, boolean isCancelOnFill) {
        m_codeName = codeName;
        m_isCancelOnFill = isCancelOnFill;
    }

    /**
     * Scans every constant, comparing its code name with the input. A null or unmatched input
     * falls back to CancelOnFillWBlock and never yields null, so "Foo" returns CancelOnFillWBlock.
     */
    public static OneCancelsAnotherGroupType getByCodeName(String codeName) {
        OneCancelsAnotherGroupType typeFound = null;
        OneCancelsAnotherGroupType[] types = values();
        for (OneCancelsAnotherGroupType type : types) {
            if (type.codeName().equals(codeName)) {
                typeFound = type;
                break;
            }
        }
        return (typeFound != null) ? typeFound : CancelOnFillWBlock;
    }

    public String codeName() {
        return m_codeName;
    }

    public boolean isCancelOnFill() {
        return m_isCancelOnFill;
    }
}
