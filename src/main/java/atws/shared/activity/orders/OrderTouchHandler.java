/*
 * Reports what touched an order field. The default methods map keyboard touches to Keyboard, and
 * both spinner touches and spinner taps to Spinner, all through onTouched.
 */
package atws.shared.activity.orders;

import control.OrderEntryTelemetryManager;

public interface OrderTouchHandler {
    default void onKeyboardTouched() {
        onTouched(OrderEntryTelemetryManager.TouchedBy.Keyboard);
    }

    void onTouched(OrderEntryTelemetryManager.TouchedBy source);

    default void onSpinnerTouched() {
        onTouched(OrderEntryTelemetryManager.TouchedBy.Spinner);
    }

    default void onSpinnerTapped() {
        onTouched(OrderEntryTelemetryManager.TouchedBy.Spinner);
    }
}
