/*
 * GFIS tab that uses its own layout, looks for its sections container under sections_wrapper
 * instead of sections_container, and subscribes under its own name.
 */
package atws.activity.contractdetails4;

import atws.app.R;

/**
 * Container for the "GFIS" tab sections
 *
 */
public class ContractDetails4GfisTabFragment extends ContractDetails4TabFragment {
    @Override
    public int getSectionsContainerId() {
        return R.id.sections_wrapper;
    }

    @Override
    public int getLayoutId4() {
        return R.layout.contract_details_4_tab_gfis;
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetails4GfisTabFragment";
    }
}
