/*
 * Builds the calendar section on the web-app section base. createWebApp returns a
 * CalendarWebAppSubscription, whose createUrlLogic returns a CalendarWebAppUrlLogic bound to that
 * same subscription. The subscription carries the name of the URL parameter that the URL logic
 * appends.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.web.WebAppParams;

import app.contracts.ContractDescription2;

import control.Record;

public class CalendarWebAppCdSection extends SectionExtraWebApp {

    public CalendarWebAppCdSection(CdSectionWrapperId id, ViewGroup panel, ContractDetailsHost activityHost, ContractDescription2 currentRecord, int layoutId) {
        super(id, panel, activityHost, currentRecord, layoutId);
    }

    @Override
    public CalendarWebAppSubscription createWebApp(CdSectionWrapperId id, boolean withoutHeader3, Record record) {
        return new CalendarWebAppSubscription(id, withoutHeader3, record);
    }

    public static class CalendarWebAppSubscription extends RestWebAppSectionSubscription {
        /**
         * The URL logic reads this name through getShowButtonsParam when it builds the section
         * URL.
         */
        public static String showButtonsParam = "showbuttons";

        public static String getShowButtonsParam() {
            return showButtonsParam;
        }

        public CalendarWebAppSubscription(CdSectionWrapperId id, boolean withoutHeader3, Record record) {
            super(id, withoutHeader3, record);
        }

        @Override
        public SectionUrlLogic createUrlLogic(WebAppParams webAppParams) {
            // The subscription is passed twice: once as the outer instance of the URL logic and
            // once as its WebDrivenHost.
            return new CalendarWebAppUrlLogic(this, webAppParams, this);
        }

        @Override
        public String getSubscriptionName() {
            return "CalendarWebAppCdSectionSubscription";
        }
    }
}
