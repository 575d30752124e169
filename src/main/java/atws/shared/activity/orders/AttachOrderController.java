/*
 * Ties an expand/collapse state to an order-entry row: a click on the row flips the state, applies
 * it and reports the new flag to the listener. The state is a boolean, and two prebuilt status
 * objects stand for it as the raw value. Status objects arrive through setValue or
 * setExpandedState, and each goes through applyStatus, which sets the flag and then the read-only
 * state. A pending flag can clear the flag.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.AttachOrderDisplayStatus;
import orders.OrderRulesType;

public abstract class AttachOrderController extends AttachController {
    /**
     * Shared instances: getRawValue returns one of these two objects rather than a new one, so
     * whoever changes a returned status changes it here too.
     */
    public AttachOrderDisplayStatus hiddenStatus =
            new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
    public AttachOrderDisplayStatus displayedStatus =
            new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS, null);
    public boolean expanded;

    public AttachOrderController(View orderEntryView, Activity activity, OrderParamItem.OrderParamListener listener, OrderParamItemSpinner statusSpinner) {
        super(orderEntryView, activity, listener, statusSpinner);
        orderEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachOrderController.onToggleClick(AttachOrderController.this);
            }
        });
    }

    @Override
    public boolean isActive() {
        // Always false; AttachOrderSwitchController.applyRecord checks isActive on itself, not on
        // this controller.
        return false;
    }

    @Override
    public boolean isSupported2(final OrderRulesType type) {
        return !OrderRulesType.priceCapChange(type);
    }

    public static void onToggleClick(AttachOrderController c) {
        c.toggleExpanded();
    }

    public final void toggleExpanded() {
        // Applies the opposite of the current status, then reports the resulting expanded flag to the
        // listener.
        applyStatus(expanded ? hiddenStatus : displayedStatus);
        getListener().onChange(this, expanded);
    }

    @Override
    public AttachOrderDisplayStatus getRawValue() {
        return expanded ? displayedStatus : hiddenStatus;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Any status other than HIDDEN_CONTROLS expands, and null collapses. Read-only is then set to
     * the opposite of the new flag.
     */
    public void applyStatus(AttachOrderDisplayStatus orderDisplayStatus) {
        if (orderDisplayStatus != null) {
            switch (orderDisplayStatus.getStatus()) {
                case HIDDEN_CONTROLS:
                    expanded = false;
                    break;
                default:
                    expanded = true;
            }
        } else {
            expanded = false;
        }
        setReadOnly(!expanded);
    }

    public void setExpandedState(final boolean expandedState) {
        applyStatus(expandedState ? displayedStatus : hiddenStatus);
    }

    @Override
    public void setPendingFlag(boolean pending) {
        super.setPendingFlag(pending);
        // Pending forces expanded to false; clearing pending keeps the current value and never
        // turns expanded back on.
        expanded = !pending & expanded;
    }

    @Override
    public void setValue(Object value) {
        applyStatus((AttachOrderDisplayStatus) value);
    }
}
