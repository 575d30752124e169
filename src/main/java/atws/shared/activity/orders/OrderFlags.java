package atws.shared.activity.orders;

/**
 * What an order request is built for: the parent of an OCA group being staged, whether the prices
 * and the attached (child) orders go into it, and whether it is only previewed.
 */
public class OrderFlags {
    private final boolean m_ocaParent;
    private final boolean m_withPrices;
    private final boolean m_withAttachedOrders;
    private final boolean m_previewOnly;

    public OrderFlags(boolean ocaParent, boolean withPrices, boolean withAttachedOrders, boolean previewOnly) {
        m_ocaParent = ocaParent;
        m_withPrices = withPrices;
        m_withAttachedOrders = withAttachedOrders;
        m_previewOnly = previewOnly;
    }

    /** Whether the order goes with the orders attached to it (the staged orders of its OCA group). */
    public boolean withAttachedOrders() {
        return m_withAttachedOrders;
    }

    @Override
    public String toString() {
        return "OrderFlags[ocaParent=" + m_ocaParent + ", prices=" + m_withPrices + ", attached=" + m_withAttachedOrders
            + ", preview=" + m_previewOnly + "]";
    }
}
