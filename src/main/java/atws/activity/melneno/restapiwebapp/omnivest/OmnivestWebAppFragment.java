/*
 * Hosts the omnivest web app as a RestApi_SSO_JSI web app and acts as the account chooser provider
 * for its container. A static helper builds the fragment's arguments. The nested subscription's
 * URL logic loads the OMNIVEST web app with the subscription's init data.
 */
package atws.activity.melneno.restapiwebapp.omnivest;

import android.os.Bundle;

import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;
import melneno.WebAppType;

/**
 * The omnivest web app, shown in a container with the account chooser.
 */
public class OmnivestWebAppFragment extends RestWebAppFragment<OmnivestWebAppFragment.OmnivestSubscription> implements IAccountChooserProvider {

    /**
     * The arguments of the web app: its relative address and the extra query.
     */
    public static Bundle buildArguments(String relUrl, String params) {
        Bundle bundle = new Bundle();
        // The relative address and the formatted extra query are set in a chain on one new
        // WebAppParams, which is stored under the URL-data key.
        bundle.putParcelable("atws.activity.webapp.url.data", new WebAppParams().setRelUrl(relUrl).setExtraParamsFormatted(params));
        return bundle;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    @Override
    public OmnivestSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new OmnivestSubscription(key, params);
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        // The chooser view is not kept in a field; each call asks the interface's static helper to
        // find it for this fragment.
        return IAccountChooserProvider.findAccountChooser(this);
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        // Showing or hiding the chooser is likewise handed to the interface's helper for this
        // fragment.
        IAccountChooserProvider.setAccountChooserVisibility(this, visible);
    }

    public static class OmnivestSubscription extends RestWebAppSubscription {
        public OmnivestSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
            super(key, params);
        }

        @Override
        public RestWebAppUrlLogic createUrlLogic() {
            return new RestWebAppInitDataLogic(this, RestWebAppName.OMNIVEST, getInitData());
        }

        @Override
        public String getSubscriptionName() {
            return "OmnivestSubscription";
        }
    }
}
