package atws.activity.contractdetails2;

import android.content.Context;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ContractDetailsHost;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;

/**
 * The host that the contract details helpers (ContractDetailsActUtils, the full-screen chart) open
 * screens through, for a screen activity whose own getTable is its order table: screens open
 * through the activity's RO/RW switch logic or the activity itself, with the activity's state and
 * subscription key.
 */
public class ActivityContractDetailsHost implements ContractDetailsHost {

    public final BaseActivity activity;

    public ActivityContractDetailsHost(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * The activity has no loading indicator of its own; the started screen shows its own.
     */
    @Override
    public void setLoading2(boolean loading) {
    }

    @Override
    public ActivityStateMask getModel2() {
        return activity.getModel2();
    }

    @Override
    public RoRwSwitchLogic getTable() {
        return activity.getSwitchLogic();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return activity.getSubscriptionCallbacks();
    }
}
