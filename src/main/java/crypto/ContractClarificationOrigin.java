/*
 * Names the origin of a contract clarification as a string. Each list variant points to its
 * single-item counterpart and reports that string instead when the auth store says list origins
 * are unsupported.
 */
package crypto;

import control.Control;

public enum ContractClarificationOrigin {
    CONTRACT("contract"),
    POSITION("position"),
    ORDER("order"),

    CONTRACT_LIST("contract_list", CONTRACT),
    POSITION_LIST("position_list", POSITION),
    ORDER_LIST("order_list", ORDER),
    ;

    private final String m_origin;
    private final ContractClarificationOrigin m_nonListOrigin;

    private ContractClarificationOrigin(String origin) {
        // Non-list origins have no fallback, so origin() always returns their own string.
        this(origin, null);
    }

    private ContractClarificationOrigin(String origin, ContractClarificationOrigin nonListOrigin) {
        m_origin = origin;
        m_nonListOrigin = nonListOrigin;
    }

    public String origin() {
        // list origins fall back to their non-list origin when they are not supported
        return (m_nonListOrigin != null && !Control.getInstance().getAuthStore().isListOriginSupported() ? m_nonListOrigin : this).m_origin;
    }
}
