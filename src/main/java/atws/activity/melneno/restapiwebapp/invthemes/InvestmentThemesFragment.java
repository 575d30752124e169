/*
 * Hosts the investment themes web app: the fragment picks the SSO web app type and creates a
 * nested subscription, whose URL logic loads the INVESTMENT_THEMES web app with the subscription's
 * init data.
 */
package atws.activity.melneno.restapiwebapp.invthemes;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;
import melneno.WebAppType;

/**
 * The investment themes web app (the knowledge graph web app at the relative address of the
 * params).
 */
public class InvestmentThemesFragment extends RestWebAppFragment<InvestmentThemesFragment.InvestmentThemesSubscription> {
    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public InvestmentThemesSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // The params go to the subscription as given, so a null value is passed on unchanged.
        return new InvestmentThemesSubscription(key, params);
    }

    public static class InvestmentThemesSubscription extends RestWebAppSubscription {
        public InvestmentThemesSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
            super(key, params);
        }

        @Override
        public RestWebAppUrlLogic createUrlLogic() {
            // getInitData() is called when the URL logic is built, and its result is handed to
            // RestWebAppInitDataLogic together with the web app name.
            return new RestWebAppInitDataLogic(this, RestWebAppName.INVESTMENT_THEMES, getInitData());
        }

        @Override
        public String getSubscriptionName() {
            return "InvestmentThemesSubscription";
        }
    }
}
