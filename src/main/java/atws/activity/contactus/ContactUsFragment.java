/*
 * Contact-us web-app fragment that is enabled by default, uses the RestApi_JSI web-app type and
 * compact expandable state flags, and creates a ContactUsSubscription from the key and parameters
 * it is given. It stays retained across configuration changes once it is created.
 */
package atws.activity.contactus;

import android.os.Bundle;

import app.contactus.ContactUsSubscription;
import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import org.json.JSONException;

import melneno.WebAppType;

public class ContactUsFragment extends RestWebAppFragment<ContactUsSubscription> {

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded2(savedInstanceState);
        // Called after the parent's creation steps, so the retained instance keeps its
        // subscription when the activity is rebuilt, for example on rotation.
        setRetainInstance(true);
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_JSI;
    }

    @Override
    public ContactUsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new ContactUsSubscription(key, params);
    }

    @Override
    public StateFlags getStateFlags() {
        return StateFlags.COMPACT_EXPANDABLE;
    }

    @Override
    public String getSubscriptionName() {
        return "ContactUsFragment";
    }
}
