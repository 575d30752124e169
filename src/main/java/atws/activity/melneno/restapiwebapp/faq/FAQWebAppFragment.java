/*
 * Compact, SSO-authenticated REST web app fragment whose subscription is a FaqWebAppModel built
 * from the key and web app parameters. It keeps its WebView retained, and it supplies the menu
 * items that FAQWebAppActivity returns.
 */
package atws.activity.melneno.restapiwebapp.faq;

import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.web.WebAppParams;

import faqwebapp.FaqWebAppModel;

import melneno.WebAppType;

public class FAQWebAppFragment extends RestWebAppFragment<FaqWebAppModel> implements ConfigMenuSupport {

    @Override
    public String getSubscriptionName() {
        return "FAQWebAppFragment";
    }

    @Override
    public WebAppType getWebAppType() {
        // Marks this web app as one that needs SSO.
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean shouldRetainWebView() {
        return true;
    }

    @Override
    public FaqWebAppModel createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new FaqWebAppModel(key, params);
    }

    @Override
    public StateFlags getViewMode() {
        return StateFlags.COMPACT;
    }
}
