/*
 * Web-app URL logic that turns URL parameters on with the REPLACE inject method and derives its
 * ids from m_initData. The page id is the conid extra, and the contract id is parsed from the
 * conid-exchange string through ComboContract.
 */
package atws.activity.contractdetails;

import app.contracts.ComboContract;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

public class ReplaceParamUrlLogic extends RestWebAppUrlLogic {

    public ReplaceParamUrlLogic(WebAppParams params, WebDrivenHost host) {
        super(params, host);
    }

    @Override
    public boolean supportsParams() {
        return true;
    }

    @Override
    public UrlParamInjectMethod getInjectMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public Integer getPageId() {
        return m_initData != null ? m_initData.getConidExtra() : null;
    }

    @Override
    public Integer getContractId() {
        // Missing init data is logged, and the method returns a null contract id instead of
        // throwing.
        if (m_initData == null) {
            ContractDetailsActUtils.logMissedConidEx(logger, "Webapp init data was not initialized");
            return null;
        }
        return new ComboContract(m_initData.getConidExStr()).getConId();
    }
}
