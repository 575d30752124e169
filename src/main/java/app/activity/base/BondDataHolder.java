/*
 * Expandable section that fills its content view with bond data fields. The constructor builds the
 * wrapper over that view, initViews applies the section's expanded state, and updateBondData
 * pushes each new record into the wrapper.
 */
package app.activity.base;

import android.app.Activity;
import android.view.View;

import atws.activity.contractdetails.BondDataField;
import atws.activity.contractdetails2.BondDataWrapper;
import atws.shared.ui.ExpandableSection;

import control.Record;

public class BondDataHolder extends ExpandableSection {
    public BondDataWrapper bondDataWrapper;

    public BondDataHolder(Activity activityContext,
                          View parent,
                          int triggerId,
                          int expandedId,
                          String title,
                          boolean defaultState) {
        super(parent, triggerId, expandedId, title, defaultState);
        bondDataWrapper = new BondDataWrapper(
                activityContext,
                getContentView(),
                BondDataField.ORDER_ENTRY_DESCRIPTION,
                BondDataWrapper.DataType.VALUE_TYPE);
    }

    @Override
    public void initViews() {
        super.initViews();
        applyState();
    }

    public void updateBondData(Record record) {
        // Skips the update when the public wrapper field has been cleared, so a record arriving
        // then is ignored.
        if (bondDataWrapper != null) {
            bondDataWrapper.updateValues(record);
        }
    }

}
