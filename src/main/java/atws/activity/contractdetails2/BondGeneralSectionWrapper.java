package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.contracts.ContractDescription2;

import java.util.List;

import app.logging.StringUtils;

/**
 * Fills the general bond section under the key "bond_general". It hands the fixed
 * BondDataField.GENERAL_REDUCED and GENERAL_EXTENDED lists to the show-more base class.
 */
public class BondGeneralSectionWrapper extends BondDataSectionWrapper {
    public BondGeneralSectionWrapper(ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc) {
        super("bond_general", panel, activity, conDesc, StringUtils.getString(R.string.BOND_GENERAL));
    }

    @Override
    public List getReducedFields() {
        return BondDataField.GENERAL_REDUCED;
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.GENERAL_EXTENDED;
    }
}
