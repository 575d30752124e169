/*
 * Shows balances by making a BalancesContainerFragment the main fragment and passing the launching
 * intent's extras to it as arguments.
 */
package atws.activity.melneno.restapiwebapp.balances;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

public class BalancesWebAppActivity extends RestWebAppActivity {
    @Override
    public BalancesContainerFragment createMainFragment() {
        BalancesContainerFragment fragment = new BalancesContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getLogName() {
        return "BalancesWebAppActivity";
    }
}
