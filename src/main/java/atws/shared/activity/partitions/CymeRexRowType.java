/*
 * Row kinds, each carrying an int code equal to its declaration position, 0 through 8.
 */
package atws.shared.activity.partitions;

public enum CymeRexRowType {
    POSITION(0), LEG(1), CASH(2), SUBSECTION(3), SECTION(4), PIE(5), WIZARD(6), CASH_HEADER_ROW(7), METALS_HEADER_ROW(8);

    CymeRexRowType(int type) {
        this.m_type = type;
    }

    public int type() {
        return m_type;
    }

    private int m_type;

}
