/*
 * Exposes the BaseSubscription of a host through getSubscription4.
 */
package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHost {

    BaseSubscription getSubscription4();
}
