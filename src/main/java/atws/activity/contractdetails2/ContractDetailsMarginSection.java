/*
 * Shows a contract-details section of margin fields that stays visible only while the record holds
 * at least one initial or maintenance margin value. The constructor reads the security type from
 * the host's record and, if it is known, runs onSubscriptionUpdate. That call stores the type,
 * rebuilds the flag set and the fields panel, and marks the section subscription to resubscribe
 * with that type. After that, record updates on the UI thread show or hide the section and refresh
 * the panel while it is expanded.
 */
package atws.activity.contractdetails2;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;
import app.impact.icons.FlagSet;
import app.logging.StringUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Record;

import java.util.ArrayList;

public class ContractDetailsMarginSection extends BaseCdSectionWrapper {

    /**
     * Last security type applied. onSubscriptionUpdate compares against it, so a repeat update
     * with the same type does nothing. It stays null until the first update.
     */
    public SecurityType marginType;
    /**
     * Flag set returned by createCallbacks. It is built by rebuildMarginFlags and is null before
     * that runs.
     */
    public FlagSet flagsList;
    /**
     * Stays null until rebuildMarginFlags runs, which is why onRecordChangedOnUi checks it before
     * refreshing.
     */
    public MarketDataFieldsPanel marginFlagsView;

    public static CdSectionWrapperId sectionType = CdSectionWrapperId.COMBO_MARGIN;

    public ContractDetailsMarginSection(ViewGroup parent, ContractDetailsHost activity, ContractDescription2 contract) {
        super(sectionType.getId(), parent, activity, contract, R.layout.contract_details_section_combo_margin, sectionType.getCaptionResId());
        SecurityType securityType = SecurityType.fromCode(activity.getRecord().secTypeCode());
        // A missing or unknown type skips setup, so marginType, flagsList and marginFlagsView stay
        // null.
        if (!SecurityType.isNullOrUnknown(securityType)) {
            onSubscriptionUpdate(securityType);
        }
    }

    @Override
    public FlagSet createCallbacks() {
        return flagsList;
    }

    @Override
    public void bindData(Object data) {
        // nothing
    }

    @Override
    public View initTitle(String title) {
        View containerView = super.initTitle(title);

        ViewGroup parent = (ViewGroup) containerView.findViewById(R.id.sectionTitleExtraContainer);
        // The header layout goes into the title's extra container, and its info sign opens the
        // "android_margin_info" FAQ topic.
        LayoutInflater.from(containerView.getContext()).inflate(R.layout.contract_details_section_combo_margin_header, parent);

        View marginHelpTxt = parent.findViewById(R.id.infoSign);
        LinksUtils2.bindFaqClick(marginHelpTxt, "android_margin_info");

        return containerView;
    }

    @Override
    public void onContentInflated() {
        // hide on start and show only if margin data present
        BaseUIUtil.setVisibleOrGone(getRootView(), false);
    }

    @Override
    public void onRecordChangedOnUi(Record r) {
        // Visibility is recomputed on every record, so the section appears as soon as any margin
        // field arrives.
        setVisible(hasMarginFields(r));
        // A collapsed section skips the panel refresh.
        if (isExpanded() && marginFlagsView != null) {
            int mode = BaseUIUtil.getMktDataShowModeForRecord(r, r.mktDataMode(), false);
            marginFlagsView.updateFromRecord(r, mode);
        }
    }

    /**
     * True if any of the six long, short or combined initial and maintenance margin fields is a
     * non-empty string.
     */
    public final boolean hasMarginFields(Record r) {
        return StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_LONG.recordValue(r))
                || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_SHORT.recordValue(r))
                || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL.recordValue(r))
                || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG.recordValue(r))
                || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT.recordValue(r))
                || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE.recordValue(r));
    }

    @Override
    public void onSubscriptionUpdate(SecurityType securityType) {
        // An update with the same type leaves the flags, the panel and the subscription untouched.
        if (!securityType.equals(marginType)) {
            super.onSubscriptionUpdate(securityType);
            // marginType must be assigned before rebuildMarginFlags, which reads it to choose the
            // flags.
            marginType = securityType;
            rebuildMarginFlags();
            BaseCdSectionSubscription subscription = getSubscription();
            subscription.setDetailsData(marginType);
            subscription.setResubscribe(true);
        }
    }

    public void rebuildMarginFlags() {
        // Only BAG types get the margin flag list; any other type gets an empty list and a hidden
        // root view. In both cases the panel is still built with MARGIN_FLAGS.
        if (marginType.equals(SecurityType.BAG)) {
            flagsList = ContractDetailsMarketField.createFlagsList(ContractDetailsMarketField.MARGIN_FLAGS);
        } else {
            flagsList = ContractDetailsMarketField.createFlagsList(new ArrayList<>());
            getRootView().setVisibility(View.GONE);
        }
        ViewGroup marginFlagsContainer = getSectionContainer();
        marginFlagsView = new MarketDataFieldsPanel(getHost(), getSubscriptionModel(), ContractDetailsMarketField.MARGIN_FLAGS, marginFlagsContainer);

        // Hides the separator and the margins header inside the section container.
        marginFlagsContainer.findViewById(R.id.separator).setVisibility(View.GONE);
        marginFlagsContainer.findViewById(R.id.margins_header_container).setVisibility(View.GONE);
    }
}
