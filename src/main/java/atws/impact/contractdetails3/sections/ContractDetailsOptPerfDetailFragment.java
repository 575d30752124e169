/*
 * Hosts the option performance detail as a contract-details section. The section config is parsed
 * from the arguments on attach and is used only for the SSO params. The view comes from a fixed
 * layout with a FAQ link, and each record passed to setRecord2 picks the detail's index from its
 * position field.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contractdetails.ContractDetailsSection;
import app.contractdetails.view.ContractDetailsView;

import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.util.LinksUtils2;

import contractdetails.bottomsheet.SectionArguments;

import control.Record;

import portfolio.PositionUtils;

public class ContractDetailsOptPerfDetailFragment extends ImpactOptPerfDetailFragment implements ContractDetailsSection {

    public SectionArguments sectionHolder;

    @Override
    public void setRecord2(Record record) {
        // The index stays 1 unless the position is a non-zero number that parses as an int: "3"
        // gives 3, while "0" and null give 1. A value that passes the check but is not an integer
        // logs a warning and also keeps 1.
        int index = 1;
        String position = record.getPosition();
        if (position != null && PositionUtils.isNonZeroNumber(position)) {
            try {
                index = Integer.parseInt(position);
            } catch (NumberFormatException e) {
                getLog().warning(".updateUiFromRecord. Can't parse position to integer. Position string: " + position);
            }
        }

        setIndex(index);
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        sectionHolder = new SectionArguments(getArguments());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is fixed here and does not come from the section config.
        View v = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, container, false);
        LinksUtils2.bindFaqClick(v.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
        return v;
    }

    @Override
    public String getSsoParams() {
        ContractDetails3Section sectionData = getSectionConfig();
        return sectionData != null ? sectionData.getCodeName() : null;
    }

    @Override
    public void setDataSource(ContractDetailsView contractDetailsModel) {}

    @Override
    public ContractDetails3Section getSectionConfig() {
        return sectionHolder != null ? sectionHolder.getSection() : null;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsOptPerfDetailFragment";
    }
}
