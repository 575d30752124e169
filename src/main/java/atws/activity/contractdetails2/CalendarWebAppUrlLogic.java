/*
 * Builds the calendar section URL by taking the base section URL and appending the show-buttons
 * parameter set to true.
 */
package atws.activity.contractdetails2;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription.SectionUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlUtils;

public class CalendarWebAppUrlLogic extends SectionUrlLogic {
    public final CalendarWebAppCdSection.CalendarWebAppSubscription subscription;

    public CalendarWebAppUrlLogic(CalendarWebAppCdSection.CalendarWebAppSubscription subscription, WebAppParams _webAppParams, WebDrivenHost host) {
        // SectionUrlLogic is an inner class of the subscription type, so the superclass
        // constructor must be qualified with the subscription instance that owns it.
        subscription.super(_webAppParams, host);
        this.subscription = subscription;
    }

    @Override
    public boolean hasCustomParams() {
        // Returns true unconditionally for this section.
        return true;
    }

    // the calendar section always asks the web app to show its buttons
    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws RestWebAppUrlLogic.URLComposeException {
        StringBuilder url = super.composeUrl(paramsHolder);
        // The parameter is appended after the base URL is fully composed, so it comes after every
        // parameter the base adds.
        UrlUtils.appendParam(url, CalendarWebAppCdSection.CalendarWebAppSubscription.getShowButtonsParam(), Boolean.TRUE);
        return url;
    }

}
