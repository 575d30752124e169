package atws.activity.melneno;

import android.app.Activity;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * A REST web app that loads the address of its params.
 */
public class BaseWebAppSubscription extends RestWebAppSubscription {

    public BaseWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getInitData(), this);
    }

    /** The web app's screen: the bound activity, else the activity of its bound fragment (a chart's page). */
    @Override
    public Activity getActivity() {
        Activity activity = super.getActivity();
        return activity != null || getFragmentHost() == null ? activity : getFragmentHost().getActivity();
    }

    /**
     * The user closes the web app: its screen finishes.
     */
    public void onCloseRequested() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        } else {
            logger().warning(".onCloseRequested no screen to close");
        }
    }
}
