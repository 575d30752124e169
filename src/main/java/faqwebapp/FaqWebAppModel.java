package faqwebapp;

import atws.activity.melneno.BaseWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The FAQ web app: it loads the address of its params.
 */
public class FaqWebAppModel extends BaseWebAppSubscription {

    public FaqWebAppModel(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public String getSubscriptionName() {
        return "FaqWebAppModel";
    }
}
