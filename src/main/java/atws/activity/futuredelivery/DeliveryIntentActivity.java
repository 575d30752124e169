/*
 * Hosts a web-app screen in a coordinator-layout container and passes the launching intent's
 * extras to a DeliveryIntentContainerFragment as its arguments. Intents that arrive later at the
 * running activity are forwarded to that same fragment through handleNewIntent; no new fragment is
 * created for them.
 */
package atws.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

public class DeliveryIntentActivity extends RestWebAppActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {

        // The container type is chosen before delegating to super.onCreateContent, which runs the
        // base content setup.
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
    }

    /**
     * Factory method to create main content fragment
     */
    @Override
    public DeliveryIntentContainerFragment createMainFragment() {

        DeliveryIntentContainerFragment result = new DeliveryIntentContainerFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public void onNewIntentHook(Intent intent) {

        // The cast relies on the main fragment being the one built by createMainFragment; any
        // other fragment type would throw ClassCastException.
        DeliveryIntentContainerFragment mainFragment = (DeliveryIntentContainerFragment) getMainFragment();
        mainFragment.handleNewIntent(intent);
    }

    @Override
    public String getSubscriptionName() {

        return "DeliveryIntentActivity";
    }
}
