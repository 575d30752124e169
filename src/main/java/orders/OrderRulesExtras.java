package orders;

/**
 * Extra facts the order rules carry for the order screen: whether the order has a cost impact to
 * show, and the text of the overnight trading ad.
 */
public class OrderRulesExtras {

    private final boolean m_costImpact;
    private final String m_overnightAdText;

    public OrderRulesExtras(boolean costImpact, String overnightAdText) {
        m_costImpact = costImpact;
        m_overnightAdText = overnightAdText;
    }

    public boolean hasCostImpact() {
        return m_costImpact;
    }

    public String getOvernightAdText() {
        return m_overnightAdText;
    }
}
