package app.contractdetails;

import account.Account;

import app.contractdetails.view.ContractDetailsView;
import app.impact.icons.FlagSet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import control.Record;

import utils.KeyValuePair;

/**
 * Contract for one contract-details section. The defaults give no flags and no record.
 */
public interface ContractDetailsSection {

    /**
     * The sections are fragments, whose own isVisible() answers this.
     */
    boolean isVisible();

    /**
     * Whether the record allows the section; a hidden section that is allowed is shown by the host.
     */
    default boolean isSectionVisible() {
        return true;
    }

    /**
     * Applies the section's side margins and top margin to the section view.
     */
    static void bindSectionView(View sectionView, ContractDetails3Section section) {
        // A null config leaves the view's margins unchanged.
        if (section != null) {
            RecordUiUtils.applyMargins(sectionView,
                    section.getSideMargins(),
                    new KeyValuePair(section.getTopMargin(), -1));
        }
    }

    /**
     * The flag defaults return null, not an empty FlagSet, so callers must handle null.
     */
    default FlagSet getRowFlags() {
        return null;
    }

    default FlagSet getHeaderFlags() {
        return null;
    }

    default Record getSectionRecord() {
        return null;
    }


    BaseSubscription getSubscription();

    void setDataSource(ContractDetailsView dataSource);

    ContractDetails3Section getSectionConfig();


    default void onAccountChanged(final Account account) {
    }

    default void onRecordUpdated(Record relatedRecord) {
    }

    default void setRecord2(Record record) {
    }

    String getSsoParams();

    /**
     * Inflates the section wrapper with a bottom divider when the config asks for one.
     *
     * @return the wrapper view, or null when no wrapper is needed
     */
    static ViewGroup createSectionWrapper(ContractDetails3Section contractDetails3Section, LayoutInflater layoutInflate, ViewGroup layout) {
        if (contractDetails3Section == null) {
            return null;
        }
        ViewGroup mSectionWrapper = null;
        // A wrapper is inflated only when a bottom separator is needed. Otherwise the result is
        // null even for a non-null config.
        if (contractDetails3Section.getNeedBottomSeparator()) {
            // attachToRoot is false, so the caller must add the wrapper to a parent itself.
            mSectionWrapper = (ViewGroup) layoutInflate.inflate(R.layout.contract_details_3_section_wrapper, layout, false);
            View needSeparatorView = mSectionWrapper.findViewById(R.id.bottom_divider);
            // Inside this branch the flag is always true, so the divider is always made visible.
            BaseUIUtil.setVisibleOrGone(needSeparatorView, contractDetails3Section.getNeedBottomSeparator());
        }
        return mSectionWrapper;
    }

    default void onTextChanged(String newText) {
    }


}
