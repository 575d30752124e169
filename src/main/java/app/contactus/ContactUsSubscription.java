/*
 * Provides the contact-us web app subscription, whose URL logic extends the REST web app init-data
 * URL with three query parameters. The subscription creates a ContactUsUrlLogic bound to itself.
 * composeUrl takes the base URL and appends a context, a LITE or PRO product type and a
 * master-account flag. Preloading is turned off for this page.
 */
package app.contactus;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import account.Account;

import control.Control;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlBuilder;

import melneno.RestWebAppName;

public class ContactUsSubscription extends RestWebAppSubscription {
    public ContactUsSubscription(BaseSubscription.SubscriptionKey s, WebAppParams webAppParams) {
        super(s, webAppParams);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContactUsUrlLogic(this);
    }

    @Override
    public String loggerName() {
        return "ContactUsSubscription";
    }

    public static class ContactUsUrlLogic extends RestWebAppInitDataLogic {
        public ContactUsUrlLogic(WebDrivenHost host) {
            super(host, RestWebAppName.CONTACT_US, null);
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder params) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder url = super.composeUrl(params);

            // The context is APP when the auth store reports applicants enabled and OPENWEB
            // otherwise; the type parameter below is LITE when lite users are allowed and PRO
            // otherwise.
            UrlBuilder.appendParam(url, "context", Control.getInstance().getAuthStore().isApplicantEnabled()
                    ? "APP"
                    : "OPENWEB");

            UrlBuilder.appendParam(url, "ibkrType", Control.getInstance().getAuthStore().isLiteUserAllowed()
                    ? "LITE"
                    : "PRO");

            Account account = getAccount();
            // This gives 0 both when there is no account and when the account is not a master, so
            // a null account does not throw here.
            UrlBuilder.appendParam(url, "isMaster", account != null && account.isMaster() ? "1" : "0");

            return url;
        }

        @Override
        public boolean shouldPreload() {
            return false;
        }
    }
}
