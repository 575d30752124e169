/*
 * Host activity for the transaction history screen. It wires each toolbar's navigation view to
 * back and sets the toolbar title, and it creates ImpactTransactionHistoryFragment with the
 * launching intent's extras as arguments. The title comes from the mode named in the intent
 * extras, read through safeGetModeByName; null is passed when there are no extras.
 */
package atws.impact.transactionhistory;

import resources.StringResources;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.ui.TwsToolbar;

import java.util.List;

public class ImpactTransactionHistoryActivity extends FragmentHostActivity {

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        for (TwsToolbar toolbar: getToolbars()) {
            toolbar.getNavigationView().setOnClickListener(this::onNavigationClick);

            Bundle arguments = getIntent().getExtras();
            // The extras are read again for each toolbar, so every toolbar gets the same title.
            TransactionHistoryMode mode = TransactionHistoryMode.safeGetModeByName(arguments != null ? arguments.getString("atws.activity.transactionhistory.mode") : null);
            toolbar.setTitleText(StringResources.getString(mode.getTitleStringRes()));
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public ImpactTransactionHistoryFragment createMainFragment() {
        ImpactTransactionHistoryFragment fragment = new ImpactTransactionHistoryFragment();
        // The fragment receives the same extras bundle that the title's mode was read from.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactTransactionHistoryActivity";
    }
}
