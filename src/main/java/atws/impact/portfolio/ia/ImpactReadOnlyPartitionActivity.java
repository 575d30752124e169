/*
 * Supplies the read-only portfolio partition screen with its parts. createMainFragment builds an
 * ImpactReadOnlyPartitionFragment and hands it the launching intent's extras as arguments. The
 * portfolio title is left empty, and the header is inflated from the impact portfolio title
 * container layout.
 */
package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.app.R;

/**
 * Read-only portfolio partition screen hosting {@link ImpactReadOnlyPartitionFragment}.
 */
public class ImpactReadOnlyPartitionActivity extends ReadOnlyPartitionActivity {

    @Override
    public ReadOnlyPartitionFragment createMainFragment() {
        ImpactReadOnlyPartitionFragment impactReadOnlyPartitionFragment = new ImpactReadOnlyPartitionFragment();
        impactReadOnlyPartitionFragment.setArguments(getIntent().getExtras());
        return impactReadOnlyPartitionFragment;
    }

    @Override
    public String getPortfolioTitle() {
        return "";
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_window_title_portfolio_container;
    }
}
