/*
 * Decides whether profit-taker or stop-loss orders can be attached to the order being edited, and
 * makes the header read-only to match. applyRecord runs computeAttachable on the incoming
 * OrderData, stores the answer in attachEnabled and then calls onUpdate, so the read-only state
 * follows each new record. computeAttachable first rejects closed or municipal-issuer records and
 * missing or inapplicable order rules. It then takes the attachable types from the static
 * attachedFlags bit set once the user has toggled any type, and otherwise from the LIMIT and STOP
 * specs in the rules.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.contracts.SecurityType;

import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeSpec;

public abstract class AttachController extends BaseOrderHeader {

    /**
     * Written only by applyRecord from computeAttachable and read through isAttached; it is false
     * until the first record is applied.
     */
    public boolean attachEnabled;

    public final OrderParamItemSpinner orderController;

    /**
     * Static, so one bit set is shared by every AttachController; it holds the m_flag bits of the
     * nested AttachOrderType that toggleOrderType flips, and any non-zero value puts
     * computeAttachable into count mode.
     */
    public static int attachedFlags;


    /**
     * Inside this class this nested enum shadows the package-level AttachOrderType, which has
     * different constants.
     */
    public enum AttachOrderType {
        PROFIT_TAKER(1),
        STOP_LOSS(1 << 1);

        public final int m_flag;

        AttachOrderType(int flag) {
            m_flag = flag;
        }

        public boolean isSupported(int mask) {
            return (m_flag & mask) > 0;
        }
    }

    /**
     * XOR flips one bit and the return reports whether it is now set: from 0, toggling
     * PROFIT_TAKER gives 1 and true, then toggling STOP_LOSS gives 1^2 = 3 and true, and toggling
     * PROFIT_TAKER again gives 2 and false.
     */
    public static boolean toggleOrderType(AttachOrderType type) {
        attachedFlags = attachedFlags ^ type.m_flag;
        return type.isSupported(attachedFlags);
    }

    public AttachController(View rootView, Activity activity, OrderParamItemSpinner orderController) {
        this(rootView, activity, OrderParamItem.OrderParamListener.NO_OP, orderController);
    }

    public AttachController(View rootView, Activity activity, OrderParamItem.OrderParamListener listener, OrderParamItemSpinner orderController) {
        super(rootView, activity, listener);
        this.orderController = orderController;
    }

    public boolean isAttached() {
        return attachEnabled;
    }

    /** The user picked the order types to attach (toggled flags), so the rules don't decide. */
    public boolean isCountMode() {
        return attachedFlags != 0;
    }

    public boolean hasFlags(int flags) {
        return flags > 0;
    }

    @Override
    public void applyRecord(Object order) {
        OrderData data = (OrderData) order;
        attachEnabled = computeAttachable(data);
        onUpdate();
    }

    /**
     * Whether profit taker or stop loss orders can be attached to the order.
     */
    public final boolean computeAttachable(OrderData data) {
        // The record checks come before the rules lookup, so a closed or municipal-issuer record
        // is rejected even when rules are loaded.
        if (orderController.getRecord().isClosed()) {
            return false;
        }

        if (SecurityType.isMuniIssuer(orderController.getRecord())) {
            return false;
        }

        OrderRulesResponse rules = getOrderRules();
        if (rules == null) {
            // rules are not loaded yet
            return false;
        }

        if (!rules.hasApplicableRule()) {
            return false;
        }

        if (isCountMode()) {
            Integer count = data.getCount();
            // A null count adds nothing, so with attachedFlags = 2 and no count the result is 2,
            // which hasFlags accepts.
            int flags = attachedFlags | (null != count ? count.intValue() : 0);
            return hasFlags(flags);
        } else {
            int flagsFromRules = 0;
            // Profit-taker needs a LIMIT spec and stop-loss a STOP spec; rules with both give 3,
            // and rules with neither give 0, which makes the order not attachable.
            for (OrderTypeSpec spec : (Iterable<OrderTypeSpec>) rules.getRules(true)) {
                if (spec.getOrderType() == OrderTypeToken.LIMIT) {
                    flagsFromRules |= AttachOrderType.PROFIT_TAKER.m_flag;
                } else if (spec.getOrderType() == OrderTypeToken.STOP) {
                    flagsFromRules |= AttachOrderType.STOP_LOSS.m_flag;
                }
            }

            return hasFlags(flagsFromRules);
        }
    }

    @Override
    public void onUpdate() {
        // The header becomes read-only only when attaching is possible but the field itself is
        // disabled.
        setReadOnly(isAttached() && !isEnabled());
    }

}
