/*
 * Supplies the expanded-row subscription for the option-exercise list. The outer class hands its
 * parent subscription to ExpandedRowSubscription and creates an ExpandedRowData for each column
 * subscription; that object fills its contract info set from the option-expiration layout the
 * first time it is asked.
 */
package atws.activity.exercise;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.ui.table.LayoutManager;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import utils.CommonUtils2;

public class OptionExerciseExpandedRowSubscription extends ExpandedRowSubscription {

    public OptionExerciseExpandedRowSubscription(BaseSubscription parent) {
        super(parent);
    }

    @Override public ExpandedRowColumnSubscription createColumnSubscription() {
        return new OptionExerciseExpandedRowSubscription.ExpandedRowData();
    }

    @Override public String getName() {
        return "OptionExerciseExpandedRowSubscription";
    }

    public class ExpandedRowData extends ExpandedRowColumnSubscription  {
        public ExpandedRowData() {
            super();
        }

        // Fills the flags lazily on first request
        @Override public FlagSet getContractInfo() {
            // Filling only happens while the flag collection is empty, so later calls return the
            // same set without adding the layout column ids or the two market-data flags again.
            if (CommonUtils2.isCollectionEmpty(columns.getFlags())) {
                columns.addAll(LayoutManager.getOptionExpirationLayout().getColumnIds());
                columns.addFlag(MarketDataField.tag88);
                columns.addFlag(MarketDataField.tag14);
            }
            return columns;
        }
    }
}
