/*
 * Shows initial and maintenance margin for long and short positions. onViewReady creates four
 * rows, each binding a text view to a side-specific field plus a shared fallback field. On each
 * record update the whole section is hidden when the record has no contract-specific info;
 * otherwise each row shows the first of its two fields that is visible in the UI. Rows are dropped
 * in clearRootView, so a recreated view gets a fresh set. The subscription is a MarginSubscription
 * built from the logic's section descriptor.
 */
package atws.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails2.ContractDetailsMarketField;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Record;
import control.FixTagChangesSet;

import contractdetails4.section.ContractDetails4SectionSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription> {

    /**
     * Raw list of MarginRow objects; it is filled in onViewReady and emptied in clearRootView, and
     * updateRecordView casts each element back to MarginRow.
     */
    public final List rows = new ArrayList();
    
    @Override
    public String loggerName() {
        return "ContractDetails4MarginSectionFragment";
    }

    @Override
    public void updateRecordView(Record r, FixTagChangesSet changesSet) {
        JSONObject contractSpecificInfo = r.contractSpecificInfo();
        // The section is shown only when contract-specific info exists, and the early return
        // leaves the rows untouched while it is hidden.
        BaseUIUtil.setVisibleOrGone(getView(), contractSpecificInfo != null);
        if (contractSpecificInfo == null) {
            return;
        }
        for (Object row : rows) {
            ((MarginRow) row).applyRecord(r);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
    }

    @Override
    public void clearRootView() {
        // Clearing first keeps rows that point at the old views from piling up alongside new ones
        // when the view is rebuilt.
        rows.clear();
        super.clearRootView();
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        // Attaches the FAQ entry keyed "android_margin_info" to the info icon.
        LinksUtils2.bindFaqClickFull(v.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);
        ContractDetailsMarketField initialShort;
        ContractDetailsMarketField maintenanceShort;
        // The assignments inside the argument list make both initial rows fall back to
        // MARGIN_INITIAL and both maintenance rows fall back to MARGIN_MAINTENANCE.
        rows.addAll(Arrays.asList(new MarginRow(v, ContractDetailsMarketField.MARGIN_INITIAL_LONG, initialShort = ContractDetailsMarketField.MARGIN_INITIAL, R.id.long_initial_value),
                new MarginRow(v, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, initialShort, R.id.short_initial_value),
                new MarginRow(v, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, maintenanceShort = ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.long_maintenance_value),
                new MarginRow(v, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, maintenanceShort, R.id.short_maintenance_value)));
    }

    /**
     * Binds one value view to a preferred field and a fallback field, which are resolved against
     * each incoming record.
     */
    public static class MarginRow {

        public final TextView valueView;
        public final ContractDetailsMarketField primaryField;
        public final ContractDetailsMarketField fallbackField;

        public MarginRow(View root, ContractDetailsMarketField primaryField, ContractDetailsMarketField fallbackField, int valueId) {
            this.primaryField = primaryField;
            this.fallbackField = fallbackField;
            valueView = (TextView) root.findViewById(valueId);
        }

        public void applyRecord(Record record) {
            // If only the fallback is visible, the row is still shown and takes the fallback's
            // value; it is hidden only when neither field is visible.
            boolean primaryCondition = primaryField.visibleInUI(record);
            boolean fallbackCondition = fallbackField.visibleInUI(record);
            BaseUIUtil.setVisibleOrGone(valueView, primaryCondition || fallbackCondition);

            // When neither field is visible the text is still set from the fallback, though the
            // view stays gone.
            String value = primaryCondition ? primaryField.recordValue(record) : fallbackField.recordValue(record);
            valueView.setText(value);
        }
    }

    @Override
    public ContractDetails4SectionSubscription createSubscription(BaseSubscription.SubscriptionKey k, ContractDetails4SectionFragLogic logic, ContractDetailsViewModel mainModel, Object... params) {
        // The margin subscription is tied to the section descriptor taken from the section logic.
        return new MarginSubscription(k, logic, mainModel, logic.getSectionDescriptor());
    }


    /**
     * Adds nothing to the base section subscription except its logger name.
     */
    public static class MarginSubscription extends ContractDetails4SectionSubscription {

        public MarginSubscription(BaseSubscription.SubscriptionKey k, ContractDetails4SectionFragLogic logic, ContractDetailsViewModel mainModel,
                ContractDetails4SectionDescriptor sectionDescriptor) {
            super(k, logic, mainModel, sectionDescriptor);
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MarginSectionSubscription";
        }
    }
}
