package atws.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen that can start activities and dialogs that need read-write access: the request is
 * parked until the access switch is done and then handled by the screen's RoRwSwitchLogic. The
 * intents carry the screen's subscription name as originator, so only that screen picks them up.
 */
public interface ContractDetailsHost {

    String RO_RW_ACTION = "atws.RO_RW_UPGRADE_ACTION";

    Activity getActivity();

    ActivityStateMask getModel2();

    RoRwSwitchLogic getSwitchLogic();

    BaseSubscription.SubscriptionKey getSubscriptionCallbacks();

    /**
     * The request to start activityClass with the extras (and the bundle added to them); a null
     * request code starts it without waiting for a result.
     */
    static Intent createStartIntent(Class<?> activityClass, Bundle extras, String originator, int flags, Integer requestCode, Bundle bundle) {
        Intent intent = new Intent(RO_RW_ACTION);
        intent.putExtra("atws.base.RO_RW.originator", originator);
        intent.putExtra("atws.base.RO_RW.activityclass", activityClass.getName());
        Bundle activityBundle = extras != null ? new Bundle(extras) : new Bundle();
        if (bundle != null) {
            activityBundle.putAll(bundle);
        }
        intent.putExtra("atws.base.RO_RW.activitybundle", activityBundle);
        intent.putExtra("atws.base.RO_RW.startForResultCode", requestCode != null ? requestCode : Integer.MIN_VALUE);
        intent.setFlags(flags);
        return intent;
    }

    static Intent createDialogIntent(String originator, int dialogId) {
        Intent intent = new Intent(RO_RW_ACTION);
        intent.putExtra("atws.base.RO_RW.originator", originator);
        intent.putExtra("atws.base.RO_RW.dialogId", dialogId);
        return intent;
    }
}
