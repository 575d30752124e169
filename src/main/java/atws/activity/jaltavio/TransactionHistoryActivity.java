package atws.activity.jaltavio;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentHostActivity;

/**
 * Hosts the transaction history (orders, trades, transfers) of the classic app.
 */
public class TransactionHistoryActivity extends FragmentHostActivity {

    @Override
    public TransactionHistoryFragment createMainFragment() {
        TransactionHistoryFragment fragment = new TransactionHistoryFragment();
        // The mode and the filters of the intent reach the fragment as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** True while the history shows its search, that is, it was not opened on a destination page. */
    public boolean shouldShowSearch() {
        BaseFragmentHost fragment = getMainFragment();
        return fragment instanceof TransactionHistoryFragment && ((TransactionHistoryFragment) fragment).isSearchVisible();
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return "TransactionHistoryActivity";
    }
}
