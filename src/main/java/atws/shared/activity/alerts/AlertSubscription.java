/*
 * A StateBoundSubscription for alert screens that also implements AlertCommonView. The constructor
 * only forwards the key and the save flag.
 */
package atws.shared.activity.alerts;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

abstract public class AlertSubscription extends StateBoundSubscription implements AlertCommonView {

    public AlertSubscription(BaseSubscription.SubscriptionKey key, boolean saveAfterChange) {
        super(key, saveAfterChange);
    }
}
