package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;

import control.Record;

import java.util.List;

import app.impact.icons.FlagSet;

import app.logging.StringUtils;

/**
 * Shows bond features as boolean fields from BondDataField.FEATURES, with a "none" label placed in
 * the section title. bindData picks the list and createCallbacks requests flags for it.
 * onContentInflated builds a boolean-type BondDataWrapper over it. On each record the section
 * either shows its indicator and values or shows the none label.
 */
public class BondFeaturesSectionWrapper extends BaseCdSectionWrapper {
    public BondDataWrapper dataWrapper;
    public View noneLabel;
    public View sectionIndicator;
    public List features;

    public BondFeaturesSectionWrapper(ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc) {
        super("bond_features", panel, activity, conDesc, R.layout.contract_details_section_bond_features, StringUtils.getString(R.string.BOND_FEATURES));
    }

    @Override
    public FlagSet createCallbacks() {
        return BondDataField.createFlagsList(features);
    }

    @Override
    public void bindData(Object extra) {
        features = BondDataField.FEATURES;
    }

    @Override
    public View initTitle(String title) {
        // The none label and the section indicator are looked up here because they belong to the
        // title view, not to the content view.
        View titleView = super.initTitle(title);
        ViewGroup extraTitle = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleView.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, extraTitle);
        noneLabel = extraTitle.findViewById(R.id.none_label);
        sectionIndicator = titleView.findViewById(R.id.sectionIndicator);
        return titleView;
    }

    @Override
    public void onContentInflated() {
        dataWrapper = new BondDataWrapper(getHost().getHostActivity(), getRootView(), features, BondDataWrapper.DataType.BOOLEAN_TYPE);
    }

    @Override
    public void onRecordChangedOnUi(Record r) {
        // Only features that are true matter: if the record has none, the none label is shown, the
        // indicator is hidden and the section cannot be expanded.
        boolean isVisible = dataWrapper.hasTrueValue(r);
        BaseUIUtil.setVisibleOrGone(noneLabel, !isVisible);
        BaseUIUtil.setVisibleOrGone(sectionIndicator, isVisible);
        setExpandable(isVisible);
        // Values are pushed only when at least one feature is true, so an all-false record leaves
        // the rows as they were.
        if (isVisible && dataWrapper != null) {
            dataWrapper.updateValues(r);
        }
    }
}
