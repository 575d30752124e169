package atws.activity.contractdetails4.components;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Adapter of the contract pages of the contract details 4 screen; each page fills the whole
 * screen. Subclasses say how many contracts there are and create their pages.
 */
public abstract class ContractDetails4PagerFullAdapter extends FragmentStateAdapter {
    public ContractDetails4PagerFullAdapter(FragmentActivity activity) {
        super(activity);
    }
}
