package atws.activity.contractdetails2;

import android.view.ViewGroup;

import app.contracts.ContractDescription2;

import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

/**
 * Contract details section showing the alignments web app of the contract.
 */
public class AlignmentsSection extends SectionExtraWebApp {
    public AlignmentsSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(CdSectionWrapperId.ALIGNMENTS, container, host, contract, R.layout.fund_description);
    }
}
