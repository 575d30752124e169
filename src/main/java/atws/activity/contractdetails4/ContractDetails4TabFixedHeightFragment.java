package atws.activity.contractdetails4;

import atws.app.R;

/**
 * Tab container whose sections fill the parent height, shown without dividers.
 */
public final class ContractDetails4TabFixedHeightFragment extends ContractDetails4TabFragment {
    @Override
    public int getLayoutId4() {
        return R.layout.contract_details_4_tab_match_parent;
    }

    /**
     * Overrides the default true, so createContentView skips the divider setup for this tab.
     */
    @Override
    public boolean shouldShowDividers() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetails4TabFixedHeightFragment";
    }
}
