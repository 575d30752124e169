package webview;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

/**
 * The subscription of a web view container: the container starts it when it shows its page and
 * stops it when its fragment goes.
 */
public abstract class LoginActionHandler extends StateBoundSubscription {

    public LoginActionHandler(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void onSubscriptionRequested() {
        setActive(true);
    }

    public void onFragmentReleased() {
        setActive(false);
    }
}
