/*
 * Expandable section whose content hosts the bond description fragment. The constructor adds that
 * fragment to the bond_description container under a fixed tag, and initViews applies the
 * section's expanded state.
 */
package app.activity.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4LightDescriptor;
import atws.app.R;
import atws.shared.ui.ExpandableSection;

public class BondDescriptionHolder extends ExpandableSection {

    public BondDescriptionHolder(FragmentManager fm, ContractDetailsViewModel parentModel, View parent, int triggerId, int expandedId, String title, boolean defaultState) {
        super(parent, triggerId, expandedId, title, defaultState);
        ContractDetails4LightDescriptor descriptor = ContractDetails4LightDescriptor.BOND;
        // The lookup by tag stops a rebuilt holder from adding a second description fragment when
        // the fragment manager already holds one. In that case the existing fragment is kept and
        // no transaction runs.
        Fragment fragment = fm.findFragmentByTag("OrderEdit.bond_description_fragment");
        if (fragment == null) {
            final Fragment descriptionFragment = descriptor.createFragment(parentModel);
            fm.beginTransaction()
                    .add(R.id.bond_description, descriptionFragment, "OrderEdit.bond_description_fragment")
                    .commit();
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        applyState();
    }
}
