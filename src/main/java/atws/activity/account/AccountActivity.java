package atws.activity.account;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The account screen on its own: balances, margin and the other account pages of the selected
 * account, in one fragment.
 */
public class AccountActivity extends FragmentHostActivity {

    @Override
    public AccountFragment createMainFragment() {
        AccountFragment fragment = new AccountFragment();
        // The launching intent's extras (for example the page to open) become its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public final AccountFragment getAccountFragment() {
        return (AccountFragment) getMainFragment();
    }

    @Override
    public BaseSubscription getSubscription4() {
        AccountFragment fragment = getAccountFragment();
        return fragment != null ? fragment.getSubscription() : null;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }
}
