package funds;

import android.view.ViewGroup;

import app.contracts.ContractDescription2;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

/**
 * Contract details section showing the fund description web app of a fund.
 */
public class FundDescriptionSection extends SectionExtraWebApp {
    public FundDescriptionSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(CdSectionWrapperId.FUND, container, host, contract, R.layout.fund_description);
    }
}
