/*
 * Drives an attach-order switch whose state is held as a status value in the base control. The
 * switch, its row and a linked AttachOrderController work together: the row click performs a
 * switch click, and the checked change rewrites the status in place. Records are read through the
 * subclass's extractStatus and applied through applyStatus. An expanded status also expands the
 * linked controller. A container's visibility follows the read-only state, which onUpdate derives
 * from applicability and the linked controller's expanded flag.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import orders.AttachOrderDisplayStatus;
import orders.OrderData;
import orders.OrderRulesType;

public abstract class AttachOrderSwitchController extends AttachController {
    public final AttachOrderController controller;
    public final View container;
    public final SwitchCompat switchView;


    public AttachOrderSwitchController(View orderEntryView, int switchViewResId, View container, AttachOrderController controller,
            Activity activity, OrderParamItem.OrderParamListener listener, OrderParamItemSpinner statusSpinner) {
        super(orderEntryView, activity, listener, statusSpinner);
        this.controller = controller;
        switchView = (SwitchCompat) orderEntryView.findViewById(switchViewResId);
        // Mutates the current status object in place instead of replacing it: checked gives
        // ATTACHED_ORDER and unchecked gives DISPLAYED_CONTROLS. Because setChecked in applyStatus
        // can fire this listener, applying a status may rewrite it right away.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((AttachOrderDisplayStatus) getValue()).setStatus(isChecked ? AttachOrderDisplayStatus.Status.ATTACHED_ORDER : AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
            }
        });
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onChange(AttachOrderSwitchController.this, getSwitch(AttachOrderSwitchController.this).isChecked());
            }
        });
        // A click anywhere on the row goes through the switch's performClick, so the switch
        // toggles, the checked listener runs and then the switch's click listener reports the new
        // state.
        orderEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSwitch(AttachOrderSwitchController.this).performClick();
            }
        });
        this.container = container;
        // Starts hidden, so getRawValue has a non-null value before the first record arrives.
        applyStatus(new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null));
    }

    @Override
    public void applyRecord(final Object msg) {
        super.applyRecord(msg);
        // The extracted value may be a String to parse or a status object; any other type leaves
        // status null.
        Object statusObject = extractStatus((OrderData) msg);
        AttachOrderDisplayStatus status = null;
        if (statusObject instanceof String) {
            status = AttachOrderDisplayStatus.parse((String) statusObject);
        } else if (statusObject instanceof AttachOrderDisplayStatus) {
            status = (AttachOrderDisplayStatus) statusObject;
        }
        // A null status still gets applied, as HIDDEN_CONTROLS, when this control is not active.
        // When it is active, a missing status leaves the current state alone.
        if (status != null || !isActive()) {
            applyStatus(status);
            if (status != null && status.getStatus().attachOrderExpanded()) {
                controller.setExpandedState(true);
            }
        }
    }

    @Override
    public boolean isSupported2(final OrderRulesType type) {
        return type != OrderRulesType.ON_RESUME && !OrderRulesType.priceCapChange(type);
    }

    public abstract Object extractStatus(OrderData state);

    @Override
    public String formatValue(Object value) {
        return statusToText((AttachOrderDisplayStatus) value);
    }

    @Override
    public AttachOrderDisplayStatus getRawValue() {
        return (AttachOrderDisplayStatus) getValue();
    }

    public static SwitchCompat getSwitch(AttachOrderSwitchController c) {
        return c.switchView;
    }
    public String statusToText(AttachOrderDisplayStatus status) {
        return status.toString();
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    public void applyStatus(AttachOrderDisplayStatus orderDisplayStatus) {
        // Null becomes a fresh HIDDEN_CONTROLS status, so the stored value is never null after
        // this call.
        if (orderDisplayStatus == null) {
            orderDisplayStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
        }
        super.setValue(orderDisplayStatus);
        switchView.setChecked(orderDisplayStatus.getStatus().attachOrderExpanded());
    }

    @Override
    public void setPendingFlag(boolean pending) {
        super.setPendingFlag(pending);
        AttachOrderDisplayStatus orderDisplayStatus = getRawValue();
        // An ATTACHED_ORDER status is turned back to HIDDEN_CONTROLS on the same object when
        // pending is set or cleared. Other statuses stay as they are.
        if (orderDisplayStatus.getStatus() == AttachOrderDisplayStatus.Status.ATTACHED_ORDER) {
            orderDisplayStatus.setStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS);
            applyStatus(orderDisplayStatus);
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Read-only is true only when the item is applicable and the linked controller is
        // expanded.
        setReadOnly(isApplicable()
                && controller.isExpanded());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // Read-only true shows the container and false hides it (GONE), so the container appears
        // only in the case onUpdate computes above.
        container.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setValue(Object value) {
        applyStatus((AttachOrderDisplayStatus) value);
    }
}
