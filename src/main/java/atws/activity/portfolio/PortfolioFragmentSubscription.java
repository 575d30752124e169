/*
 * Subscription for the portfolio fragment, whose inner ExpandedRowSubscription requests the base
 * columns plus the expanded-row field. The column set is built on the first buildColumns call. The
 * same FlagSet is returned afterwards, so later changes to the base columns are not picked up.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Subscription;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

/**
 * Subscription object for PortfolioFragment.
 */
public class PortfolioFragmentSubscription extends BasePortfolioFragmentSubscription implements PortfolioSubscriptionHandle {

    public PortfolioFragmentSubscription(PortfolioModel tableModel, BaseSubscription.SubscriptionKey key) {
        // The positions model is handed to the base class as its queued table container.
        super(tableModel, key);
    }

    @Override
    public Subscription createSubscription() {
        return new ExpandedRowSubscription(this) {
            public FlagSet cachedFlags = null;

            @Override
            public FlagSet buildColumns() {
                if (cachedFlags == null) {
                    cachedFlags = new FlagSet(super.buildColumns());
                    cachedFlags.addFlag(MarketDataField.EXPANDED_ROW);
                }
                return cachedFlags;
            }

            @Override
            public String getName() {
                return "PortfolioFragmentSubscription.ExpandedRowSubscription";
            }
        };
    }

    @Override
    public String getSubscriptionName() {
        return "PortfolioFragmentSubscription";
    }
}
