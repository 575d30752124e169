/*
 * Fills the bond description section under the key "bond_description". Both its field lists come
 * from BondDataField factory methods, each called with a null argument.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.contracts.ContractDescription2;

import java.util.List;

import app.logging.StringUtils;

public class BondDescriptionSectionWrapper extends BondDataSectionWrapper {
    public BondDescriptionSectionWrapper(ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc) {
        super("bond_description", panel, activity, conDesc, StringUtils.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    public List getReducedFields() {
        return BondDataField.descriptionSectionReducedList(null);
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.descriptionSectionExtendedList(null);
    }
}
