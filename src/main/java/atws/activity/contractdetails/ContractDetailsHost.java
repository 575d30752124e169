/*
 * Contract a contract details screen implements so helper code can reach its Android context,
 * toggle loading, read its state mask and table logic, start activities and get its subscription
 * key.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;

public interface ContractDetailsHost {
    Context getContext();

    void setLoading2(boolean loading);

    ActivityStateMask getModel2();

    RoRwSwitchLogic getTable();

    void startActivityForResult(Intent intent, int requestCode);

    void startActivity(Intent intents);

    BaseSubscription.SubscriptionKey getSubscriptionCallbacks();
}
