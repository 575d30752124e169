/*
 * A deferred state bound to a combo web app subscription. When it is performed on an activity, it
 * asks the subscription's current host to show the option chain disclaimer, but only if that host
 * is a WebAppComboFragment. It then clears itself.
 */
package app.combo;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.combo.webapp.WebAppComboFragment;
import atws.shared.activity.base.StateBoundSubscription;

public class ComboSubscriptionListener extends StateBoundSubscription.DeferredState {

    private final ComboWebAppSubscription subscription;

    public ComboSubscriptionListener(ComboWebAppSubscription _subscription) {
        // DeferredState is an inner class of StateBoundSubscription, so its constructor needs an
        // enclosing instance, and the subscription supplies it.
        _subscription.super();
        subscription = _subscription;
    }

    @Override
    public void performAction(final Activity activity) {
        BaseFragmentHost fragmentHost = subscription.getHost();
        if (fragmentHost instanceof WebAppComboFragment) {
            ((WebAppComboFragment)fragmentHost).showOptionChainDisclaimer();
        }
        // Runs whatever the host type is, so the deferred state is cleared even when no disclaimer
        // was shown.
        clearCurrent();
    }
}
