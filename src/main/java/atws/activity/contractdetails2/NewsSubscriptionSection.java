/*
 * Embeds a web app as a contract details section. createWebApp builds a NewsSubscriptionItem for
 * the section type, orientation and record. That item reports a fixed subscription name and
 * creates URL logic that tags the section "CD" and marks it as embedded. Everything else,
 * including loading and layout, comes from SectionExtraWebApp and RestWebAppSectionSubscription.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.web.WebAppParams;

import app.contracts.ContractDescription2;

import control.Record;

public class NewsSubscriptionSection extends SectionExtraWebApp {
    public NewsSubscriptionSection(CdSectionWrapperId type, ViewGroup parent, ContractDetailsHost host, ContractDescription2 conId, int layoutId) {
        super(type, parent, host, conId, layoutId);
    }

    /**
     * Called by the base class with the current orientation and record; each call returns a new
     * item.
     */
    @Override public NewsSubscriptionItem createWebApp(CdSectionWrapperId type, boolean isLandscape, Record record) {
        return new NewsSubscriptionItem(type, isLandscape, record);
    }

    public static class NewsSubscriptionItem extends RestWebAppSectionSubscription {
        public NewsSubscriptionItem(CdSectionWrapperId cdType, boolean isLandscape, Record record) {
            super(cdType, isLandscape, record);
        }

        @Override public String subscriptionName() {
            return "NewsWebAppSectionSubscription";
        }

        /**
         * The item itself is passed as the WebDrivenHost of its URL logic.
         */
        @Override public SectionUrlLogic createUrlLogic(WebAppParams params) {
            return new NewsSubscriptionCdItem(params, this);
        }

        public class NewsSubscriptionCdItem extends SectionUrlLogic {
            public NewsSubscriptionCdItem(WebAppParams params, WebDrivenHost host) {
                super(params, host);
            }

            @Override
            public String sectionTag() {
                return "CD";
            }

            @Override public boolean isEmbedded() {
                return true;
            }
        }
    }
}
