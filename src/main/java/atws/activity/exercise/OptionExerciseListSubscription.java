/*
 * Subscription for the option exercise list that reuses the base portfolio subscription with an
 * OptionExerciseListTableModel and creates an OptionExerciseExpandedRowSubscription for expanded
 * rows, passing itself.
 */
package atws.activity.exercise;

import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Subscription;

public class OptionExerciseListSubscription extends BasePortfolioFragmentSubscription {

    public OptionExerciseListSubscription(OptionExerciseListTableModel tableModel, BaseSubscription.SubscriptionKey key) {
        super(tableModel, key);
    }

    @Override
    public String getLogTag() {
        return "OptionExerciseListSubscription";
    }

    @Override
    public Subscription createRowSubscription() {
        return new OptionExerciseExpandedRowSubscription(this);
    }
}
