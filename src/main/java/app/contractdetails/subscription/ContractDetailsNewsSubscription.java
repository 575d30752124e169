/*
 * Contract-details web app subscription for the news page. The constructor fixes the relative URL
 * to "news/{conid}". Its inner URL logic supplies the contract id parameter: the explicitly set id
 * comes first, otherwise the id parsed from the init data's conid string is used.
 */
package app.contractdetails.subscription;

import app.contracts.ComboContract;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import x2.UrlBuilderBase;

public class ContractDetailsNewsSubscription extends ContractDetailsSubscription {

    public Integer contractId;

    public ContractDetailsNewsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // The relative URL is set on the params before the base constructor receives them.
        super(key, params.setRelUrl("news/{conid}"));
    }

    /**
     * These static accessors let the inner URL logic read the outer instance's contract id and raw
     * init data.
     */
    public static Integer getContractIdOf(ContractDetailsNewsSubscription subscription) {
        return subscription.contractId;
    }

    public static WebAppParams getInitDataOf(ContractDetailsNewsSubscription subscription) {
        return subscription.initData;
    }

    public Integer getContractId() {
        return contractId;
    }

    /**
     * Takes an int, so once set, the id can't be cleared back to null through this setter.
     */
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsNewsWebappSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Passes getInitDataOrEmpty, while getContractIdParam reads the raw init data and handles
        // its null case itself.
        return new NewsUrlLogic(this, getInitDataOrEmpty());
    }

    /**
     * Non-static, so it can reach the enclosing subscription's contract id and init data.
     */
    public class NewsUrlLogic extends UrlBuilderBase {

        public NewsUrlLogic(WebDrivenHost host, WebAppParams initData) {
            super(host, initData);
        }

        @Override
        public String getTabName() {
            return "CD";
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getParamInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public boolean isReplace() {
            return true;
        }

        @Override
        public boolean isUnsupported() {
            return false;
        }

        /**
         * Returns null only when no id was set and there is no init data.
         */
        @Override
        public Integer getContractIdParam() {

            // first use the explicitly set contract id
            Integer result = getContractIdOf(ContractDetailsNewsSubscription.this);
            if (result != null) {
                return result;
            }

            // otherwise take the contract from the init data
            WebAppParams initData = getInitDataOf(ContractDetailsNewsSubscription.this);
            if (initData != null) {
                ComboContract c = new ComboContract(initData.getConidExStr());
                return c.getConId();
            }

            return null;
        }
    }
}
