/*
 * Contract-details subscription for contracts the web app does not support. Its URL logic keeps
 * the base parameter replacement but names the page "unsupported" and reports itself as
 * unsupported.
 */
package app.contractdetails.subscription;

import account.Account;

import atws.activity.contractdetails.ReplaceParamUrlLogic;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class UnsupportedContractDetailsSubscription extends ContractDetailsSubscription {

    public UnsupportedContractDetailsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new UnsupportedUrlLogic(initData, this);
    }

    public static class UnsupportedUrlLogic extends ReplaceParamUrlLogic {
        public UnsupportedUrlLogic(WebAppParams initData, WebDrivenHost host) {
            super(initData, host);
        }

        @Override
        public String getUrlName(Account account) {
            return "unsupported";
        }

        @Override
        public boolean isUnsupported() {
            return true;
        }
    }
}
