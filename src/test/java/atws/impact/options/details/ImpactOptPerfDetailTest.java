package atws.impact.options.details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.shared.activity.base.BaseSubscription;

/**
 * The option performance details whose contract has no record: subscribing requests nothing, and
 * unsubscribing releases nothing instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactOptPerfDetailTest {

    @Test
    public void subscriptionWithoutARecordSubscribesAndUnsubscribes() {
        ImpactOptPerfDetailFragment.PerfDetailSubscription subscription =
                new ImpactOptPerfDetailFragment.PerfDetailSubscription(new BaseSubscription.SubscriptionKey("ImpactOptPerfDetailTest"), null, 1);
        subscription.subscribe();
        subscription.unsubscribe();
    }
}
