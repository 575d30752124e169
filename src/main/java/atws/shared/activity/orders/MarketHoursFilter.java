/*
 * A predicate over MarketHours that decides whether an order may be placed in a given session. It
 * draws on three abstract sources supplied by the subclass: the session status, the order rules
 * response and the order-allowed flag. Extended hours need the session status's open flag.
 * Overnight needs an adjustable-quantity rules response and an allowed order. Any other value
 * passes.
 */
package atws.shared.activity.orders;

import atws.shared.activity.orders.oe2.MarketHours;

import java.util.function.Predicate;

import orders.OrderRulesResponse;
import orders.OrderTypeSpec;

public abstract class MarketHoursFilter implements Predicate<MarketHours> {
    public abstract boolean isOrderAllowed();

    public abstract OrderRulesResponse getOrderRulesResponse();

    public abstract OrderTypeSpec getSessionStatus();

    @Override
    public boolean test(MarketHours value) {
        return isAllowedAt(value);
    }

    public boolean isAllowedAt(MarketHours hours) {
        if (hours == MarketHours.EXTENDED) {
            OrderTypeSpec sessionStatus = getSessionStatus();
            // A missing session status rejects extended hours.
            return sessionStatus != null && sessionStatus.hasOpenFlag();
        } else if (hours == MarketHours.OVERNIGHT) {
            OrderRulesResponse rulesResponse = getOrderRulesResponse();
            // All three checks must hold. For example, with no rules response yet, overnight is
            // rejected before isOrderAllowed is called.
            return rulesResponse != null && rulesResponse.isQuantityAdjustable() && isOrderAllowed();
        } else {
            return true;
        }
    }
}
