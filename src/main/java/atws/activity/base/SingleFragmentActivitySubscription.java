/*
 * A subscription whose binding, subscribing and unsubscribing all do nothing; it only passes its
 * key and true to BaseSubscription and names its logger.
 */
package atws.activity.base;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

public class SingleFragmentActivitySubscription extends BaseSubscription {

    public SingleFragmentActivitySubscription(SubscriptionKey key) {
        super(key, true);
    }

    @Override
    public void bindActivity(Activity activity) {
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public String loggerName() {
        return "SingleFragmentActivitySubscription";
    }

    @Override
    public void unbindActivity(Activity act) {
    }
}
