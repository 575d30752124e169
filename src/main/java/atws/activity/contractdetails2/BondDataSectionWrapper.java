/*
 * Shows a bond data section that switches between a short and a long list of fields through a
 * show-more button. bindData stores both lists. onContentInflated builds a value-type
 * BondDataWrapper over the short list and wires the button. Each click flips expanded3 and calls
 * updateData, which rebuilds the wrapper over the chosen list, relabels the button, can ask the
 * subscription to refresh, and then pushes the host's current record into the new wrapper. The
 * expanded3 flag is saved and restored under the section key.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.contracts.ContractDescription2;

import control.Record;

import java.util.List;

import app.impact.icons.FlagSet;

public abstract class BondDataSectionWrapper extends BaseCdSectionWrapper {
    public boolean expanded3 = false;
    public TextView showMoreButton;
    public BondDataWrapper dataWrapper;
    public List expandedFields;
    public List collapsedFields;

    public BondDataSectionWrapper(String sectionId, ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc, String caption) {
        super(sectionId, panel, activity, conDesc, R.layout.contract_details_section_bond_data, caption);
    }

    @Override
    public FlagSet createCallbacks() {
        // Flags are requested only while the section itself is expanded, and expanded3 decides
        // which list they come from; a collapsed section asks for an empty FlagSet.
        return isExpanded() ? BondDataField.createFlagsList(expanded3 ? getExtendedFields() : getReducedFields()) : new FlagSet();
    }

    public abstract List getReducedFields();

    public abstract List getExtendedFields();

    @Override
    public void bindData(Object extra) {
        collapsedFields = getReducedFields();
        expandedFields = getExtendedFields();
    }

    @Override
    public void onContentInflated() {
        // bindData must run first, because the initial wrapper is built over collapsedFields.
        dataWrapper = new BondDataWrapper(getHost().getHostActivity(), getRootView(), collapsedFields, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton = (TextView) getRootView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click path passes true so the subscription is refreshed for the other field
                // list; restoring state passes false.
                expanded3 = !expanded3;
                updateData(true);
            }
        });
    }

    public final void updateData(boolean refresh) {
        dataWrapper = new BondDataWrapper(getHost().getHostActivity(), getRootView(), expanded3 ? expandedFields : collapsedFields, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton.setText(!expanded3 ? R.string.SHOW_MORE : R.string.SHOW_LESS);
        if (refresh && getSubscription() != null) {
            getSubscription().refreshWrapper(this);
        }
        // The new wrapper is filled at once from the host's current record rather than waiting for
        // the next update.
        onRecordChangedOnUi(getHost().getRecord());
    }

    @Override
    public void onRecordChangedOnUi(Record r) {
        if (dataWrapper != null) {
            dataWrapper.updateValues(r);
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {
        bundle.putBoolean(getSectionKey(), expanded3);
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // A bundle without this section's key restores the short list.
        expanded3 = bundle.getBoolean(getSectionKey(), false);
        updateData(false);
    }
}
