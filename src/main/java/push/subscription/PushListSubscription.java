/*
 * Subscription tied to the state of a push fragment. The constructor creates a TwsPushModel and
 * registers this subscription with SubscriptionMgr. Subscribing and unsubscribing forward to that
 * model and log the step. Binding attaches the fragment's adapter and unbinding detaches it, each
 * only after the superclass has handled the fragment.
 */
package push.subscription;

import app.attrs.SubscriptionMgr;

import model.TwsPushModel;

import atws.activity.base.BaseFragmentHost;
import atws.activity.raltara.TwsPushFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import utils.CommonUtils2;

public class PushListSubscription extends StateBoundSubscription {

    public final TwsPushModel helper;

    public PushListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        helper = new TwsPushModel();
        SubscriptionMgr.setSubscription(this);
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragment) {
        // The superclass runs first, and the cast requires a TwsPushFragment host; any other host
        // throws ClassCastException.
        super.onFragmentUnbind(fragment);
        ((TwsPushFragment) fragment).detachAdapter();
    }

    @Override
    public void onFragmentBind(BaseFragmentHost fragment) {
        // The same cast applies here, so the host must be a TwsPushFragment.
        super.onFragmentBind(fragment);
        ((TwsPushFragment) fragment).attachAdapter();
    }

    @Override
    public void onSubscribe() {
        helper.subscribe();
        CommonUtils2.logWithFlag("TwsPushListSubscription subscribed", true);
    }

    @Override
    public void onUnsubscribe() {
        helper.unsubscribe();
        CommonUtils2.logWithFlag("TwsPushListSubscription un-subscribed", true);
    }

    @Override
    public String getSubscriptionName() {
        return "TwsPushListSubscription";
    }

    public TwsPushModel getHelper() {
        return helper;
    }
}
