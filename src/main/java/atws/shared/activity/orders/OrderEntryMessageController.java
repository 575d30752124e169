/*
 * Controls the hint and warning texts of an attached-order panel. setWarning and setLocked2 store
 * a flag and then call onUpdate, which recomputes both visibilities from the flags, the attached
 * state, the owner's expansion and the sub-switches. While locked2 is set, both texts are hidden.
 */
package atws.shared.activity.orders;

import resources.StringResources;

import app.resources.StringIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Manage layout for warning/locked/hint messages in Order Entry
 */
public class OrderEntryMessageController extends AttachController {
    public final TextView messageView;
    public final TextView hintView;
    public final AttachOrderController owner;
    public String warningText;
    public boolean warning;
    public boolean locked2;
    public final AttachOrderSwitchController[] subControllers;

    public OrderEntryMessageController(View panel,
                                            Activity activity,
                                            OrderParamItemSpinner uiController,
                                            AttachOrderController owner,
                                            AttachOrderSwitchController... subControllers) {

        super(panel, activity, uiController);

        this.owner = owner;
        this.subControllers = subControllers;
        messageView = panel.findViewById(ViewIds.M3);
        hintView = panel.findViewById(ViewIds.K3);
    }

    @Override
    public boolean hasFlags(int switchId) {
        // Ids 2 and above report flags; 0 and 1 do not.
        return switchId > 1;
    }

    public void setWarning(boolean warning, String text) {
        this.warning = warning;
        this.warningText = text;

        // The text is set even when warning is false, so the hidden view keeps the latest text.
        messageView.setText(StringResources.formatString(StringIds.a1, warningText));

        onUpdate();
    }

    public void setLocked2(boolean lock) {
        this.locked2 = lock;
        onUpdate();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // The hint needs the panel attached, the owner expanded and every sub-switch unchecked; a
        // single checked switch hides it. With no sub-controllers, only the first two conditions
        // count.
        boolean isSubSwitchChecked = isAttached() && owner.isExpanded();
        for (AttachOrderSwitchController controller : subControllers) {
            isSubSwitchChecked = isSubSwitchChecked && !controller.isSwitchChecked();
        }

        hintView.setVisibility(!locked2 && !warning && isSubSwitchChecked ? View.VISIBLE : View.GONE);
        messageView.setVisibility(warning && !locked2 ? View.VISIBLE : View.GONE);
    }
}
