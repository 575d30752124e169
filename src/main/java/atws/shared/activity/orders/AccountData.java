package atws.shared.activity.orders;

import java.io.Serializable;

/**
 * The account part of an order preset, which a ticket also carries across its restart: the
 * account, whether a new order should use it, the allocation method (its first character is the
 * method's key) and the price override band of an allocation order.
 */
public class AccountData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_accountId;
    private final boolean m_useAccount;
    private final String m_method;
    private final Double m_overrideBand;

    public AccountData(String accountId, boolean useAccount, String method, Double overrideBand) {
        m_accountId = accountId;
        m_useAccount = useAccount;
        m_method = method;
        m_overrideBand = overrideBand;
    }

    public String getAccountId() {
        return m_accountId;
    }

    public boolean useAccount() {
        return m_useAccount;
    }

    public String getMethod() {
        return m_method;
    }

    public Double getOverrideBand() {
        return m_overrideBand;
    }

    @Override
    public String toString() {
        return "AccountData{" + m_accountId + (m_useAccount ? ", use" : "") + ", method=" + m_method + ", band=" + m_overrideBand + "}";
    }
}
