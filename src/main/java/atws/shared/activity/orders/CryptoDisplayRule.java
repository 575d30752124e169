package atws.shared.activity.orders;

import control.TradeAction;
import orders.OrderTypeToken;

/**
 * How a crypto order ticket offers the amount (cash) entry: only market orders can be sized by
 * amount, and a market buy starts in amount mode.
 */
public class CryptoDisplayRule {

    public enum ControlState {
        ENABLED,
        DISABLED,
        HIDDEN
    }

    private final boolean m_amountMode;
    private final ControlState m_amountState;

    public CryptoDisplayRule(boolean amountMode, ControlState amountState) {
        m_amountMode = amountMode;
        m_amountState = amountState;
    }

    public static CryptoDisplayRule forOrder(OrderTypeToken orderType, char side) {
        if (orderType == OrderTypeToken.MARKET) {
            return new CryptoDisplayRule(TradeAction.fromCode(side).isBuy(), ControlState.ENABLED);
        }
        return new CryptoDisplayRule(false, ControlState.HIDDEN);
    }

    /**
     * No rule (null) hides nothing.
     */
    public static boolean isHidden(ControlState state) {
        return state == ControlState.HIDDEN;
    }

    public static boolean isAmountDisabled(ControlState state) {
        return state != null && state != ControlState.ENABLED;
    }

    public boolean isAmountMode() {
        return m_amountMode;
    }

    public ControlState getAmountState() {
        return m_amountState;
    }

    @Override
    public String toString() {
        return "CryptoDisplayRule[amountMode=" + m_amountMode + ", amount=" + m_amountState + "]";
    }
}
