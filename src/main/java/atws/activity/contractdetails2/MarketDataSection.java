/*
 * Manages the market data section of contract details. Which fields it shows depends on the
 * security type reported by the subscription. onSubscriptionUpdate picks per-type field lists,
 * builds the request flag sets, and creates the one-value preview in the title and the full fields
 * panel. It then activates the subscription and sets visibility. onRecordChangedOnUi pushes each
 * record into the preview and, when expanded, into the panel. While the section is hidden, a
 * record with a combo description makes it look up the combo's own record, possibly waiting for
 * that record's security type through a one-shot listener. clearListeners detaches that listener.
 */
package atws.activity.contractdetails2;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.logging.StringUtils;

import utils.CommonUtils2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import resources.StringResources;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.ContractProvider;
import control.FixTagChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;

public class MarketDataSection extends BaseCdSectionWrapper {

    /**
     * The section id and caption come from this CdSectionWrapperId.
     */
    public static CdSectionWrapperId persistentType = CdSectionWrapperId.MKT_DATA;
    /**
     * Listener added to the combo record while its security type is still unknown; clearListeners
     * removes it.
     */
    public ContractProvider recordListener;
    /**
     * The combo record looked up from the live cache. Once set, it stops further combo lookups.
     */
    public Record currentRecord;
    /**
     * All fields for the current security type, including the preview ones.
     */
    public List flags;
    /**
     * The fields shown in the expanded panel: flags minus topFlags.
     */
    public List visibleFlags;
    public List topFlags;
    /**
     * Flag set requested while expanded; topFlagsPanel is the one requested while collapsed.
     */
    public FlagSet flagsPanel;
    public FlagSet topFlagsPanel;
    public MarketDataValueHolder topFieldHolder;
    public MarketDataFieldsPanel marginsPanel;

    /**
     * The security type last applied by onSubscriptionUpdate; a repeated update with the same type
     * is ignored.
     */
    public SecurityType marketDataType;

    public MarketDataSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 conId) {
        super(persistentType.getId(), container, host, conId, R.layout.contract_details_section_mkt_data, persistentType.getCaptionResId());
        // When the host record already reports a known security type, the field lists are set up
        // at construction instead of waiting for a subscription update.
        SecurityType secType = SecurityType.fromCode(host.getRecord().secTypeCode());
        if (!SecurityType.isNullOrUnknown(secType)) {
            onSubscriptionUpdate(secType);
        }
    }

    @Override public FlagSet createCallbacks() {
        // the expanded view uses all flags, the collapsed view only the top flags
        return isExpanded() ? flagsPanel : topFlagsPanel;
    }

    @Override public void bindData(Object data) {
    }

    /**
     * Inflates the one-value preview layout into the title's extra container, so the preview sits
     * next to the section title.
     */
    @Override public View initTitle(String section) {
        View rootView = super.initTitle(section);
        ViewGroup extraContainer = (ViewGroup) rootView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(rootView.getContext()).inflate(R.layout.contract_details_section_mkt_data_value, extraContainer);
        return rootView;
    }

    @Override public void onContentInflated() {
        BaseUIUtil.setVisibleOrGone(getRootView(), false); // we may change it when receive subscription
    }

    @Override public void onRecordChangedOnUi(Record record) {
        String exchange = record.exchange();
        int mktDataShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, exchange, false);
        // Visible: update the preview value every time, and update the full panel only while
        // expanded.
        if (isVisible()) {
            if (topFieldHolder != null) {
                topFieldHolder.updateValue(record, mktDataShowMode);
            }
            if (isExpanded()) {
                if (marginsPanel != null) {
                    marginsPanel.updateFromRecord(record, mktDataShowMode);
                }
            }
        } else {
            // Hidden: a record with a combo description may still make the section visible,
            // depending on the combo's own security type.
            String comboDescriptor = record.comboDescription();
            if (StringUtils.isNotEmpty(comboDescriptor)) {
                // Runs once: after currentRecord is set, later hidden updates skip the lookup.
                if (currentRecord == null) {
                    ComboContract comboContract = new ComboContract(comboDescriptor);
                    currentRecord = Control.getInstance().getLiveCache().getOrCreateRecord(comboContract, null, null);

                    SecurityType secType = SecurityType.fromCode(currentRecord.secTypeCode());
                    // An unknown type means the combo record has no security type yet, so a
                    // listener waits for it. A known type is applied at once, with Forex combos
                    // staying hidden.
                    if (secType == SecurityType.UNKNOWN) {
                        recordListener = new MarketDataRecordListener();
                        currentRecord.addListener(recordListener);
                    } else {
                        // For COMBO Forex we will keep this section collapsed.
                        setVisible(secType != SecurityType.FOREX);
                    }
                }
            }
        }
    }

    // waits for the security type of the combo record
    public class MarketDataRecordListener implements ContractProvider {
        /**
         * Requests only tag18, the tag whose change triggers the security type check in
         * onRecordEvent.
         */
        @Override public FlagSet getContractInfo() {
            return new FlagSet(MarketDataField.tag18);
        }

        @Override public void onRecordEvent(Record currentRecord, FixTagChangesSet changedFields) {
            // Ignores events whose change set is empty or does not contain tag18.
            Object secTypeUpdate = CommonUtils2.isCollectionEmpty(changedFields) ? null : changedFields.findByTag(MarketDataField.tag18);
            if (secTypeUpdate != null) {
                SecurityType secType = SecurityType.fromCode(currentRecord.secTypeCode());
                if (secType != SecurityType.UNKNOWN) {
                    // The listener removes itself once a known type arrives, so it acts at most
                    // once.
                    currentRecord.removeListener(this);

                    // For COMBO Forex we will keep this section collapsed.
                    if (secType != SecurityType.FOREX) {
                        Activity activity = getHost().getHostActivity();
                        if (null != activity) {
                            // The visibility change is posted through runOnUiThread. It is skipped
                            // when the host has no activity.
                            activity.runOnUiThread(() -> refreshSection());
                        }
                    }
                }
            }
        }

        private void refreshSection() {
            setVisible(true);
        }
    }

    /**
     * Shows the first top flag's value next to the section title, colored by the market data show
     * mode.
     */
    public static class MarketDataValueHolder {
        public final TextView valueView;
        public final TextView labelView;
        public ContractDetailsMarketField field;

        public final int primaryTextColor;
        public final int haltedBgColor;
        public final int delayedBgColor;
        public final int haltedFgColor;
        public final int frozenFgColor;

        public MarketDataValueHolder(View rootView, List topFlags) {
            valueView = (TextView) rootView.findViewById(R.id.value);
            labelView = (TextView) rootView.findViewById(R.id.label);
            // With an empty topFlags list, field stays null and updateValue always writes an empty
            // string.
            if (topFlags.size() > 0) {
                field = (ContractDetailsMarketField) topFlags.get(0);
                labelView.setText(field.labelResourceId());
            }
            // Both views start hidden and are shown on the first non-empty value. updateValue
            // never hides them again, even if later values are empty.
            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            Context context = rootView.getContext();
            haltedBgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_bg);
            delayedBgColor = BaseUIUtil.getThemeColor(context, R.attr.delayed_bg);
            primaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
            haltedFgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
            frozenFgColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_fg);
        }

        public void updateValue(Record record, int mktDataShowMode) {
            String value = field != null ? field.recordValue(record) : "";
            if (StringUtils.isNotEmpty(value)) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }
            valueView.setText(value);
            applyColors(valueView, mktDataShowMode);
        }

        /**
         * Delayed data gets the delayed background, halted data the halted colors,
         * frozen data the frozen text color; otherwise the background is transparent.
         */
        public final void applyColors(TextView quoteView, int mktDataShowMode) {
            // Same rules as MarketDataFieldsPanel.applyColoring, applied to a single view. For
            // example, mode 6 gives a transparent background with frozen text, and mode 1 gives
            // the delayed background with primary text.
            boolean isHalted = mktDataShowMode == 5 &&
                    !Control.getInstance().getAuthStore().suppressHalted();
            int rowBgColor = mktDataShowMode == 1 ?
                    delayedBgColor :
                    isHalted ?
                            haltedBgColor :
                            StringResources.getColor(R.color.transparent_black);

            int textColor = isHalted ? haltedFgColor : (mktDataShowMode == 6 ? frozenFgColor : primaryTextColor);
            quoteView.setBackgroundColor(rowBgColor);
            quoteView.setTextColor(textColor);
        }

    }

    /**
     * CFD requests add tag135 to the flags built from the field list.
     */
    public final FlagSet buildFlagsGroup(List flags) {
        FlagSet res = ContractDetailsMarketField.createFlagsList(flags);

        if (marketDataType == SecurityType.CFD) {
            res.addFlag(MarketDataField.tag135);
        }

        return res;
    }

    @Override public void onSubscriptionUpdate(SecurityType marketDataType) {
        // Nothing happens when the type matches the one already applied, so repeated updates do
        // not rebuild the views or panels.
        if (!marketDataType.equals(this.marketDataType)) {
            super.onSubscriptionUpdate(marketDataType);

            this.marketDataType = marketDataType;

            // The flag lists must be chosen before the subscription is activated, because
            // createCallbacks returns the flag sets built here.
            selectFlagLists();

            // The subscription is given the new security type and activated.
            BaseCdSectionSubscription subscription = getSubscription();
            subscription.setDetailsData(this.marketDataType);
            subscription.setActive(true);

            // A CFD subscription stays active while the section itself stays hidden.
            // Unsupported types get empty flag lists and stay hidden as well.
            setVisible(marketDataType != SecurityType.CFD && !flags.isEmpty());
        }
    }

    /**
     * Maps the security type to its full and preview field lists. Several types share lists: STOCK
     * and CFD share the top flag, FUTURES_OPTION shares with BAG, WARRANT with IOPTION, and FOREX
     * with COMMODITY. It then rebuilds the flag sets, the preview holder and the fields panel from
     * those lists.
     */
    public void selectFlagLists() {
        if (marketDataType.equals(SecurityType.STOCK)) {
            flags = ContractDetailsMarketField.STK_FLAGS;
            topFlags = ContractDetailsMarketField.STK_CFD_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.CFD)) {
            flags = ContractDetailsMarketField.CFD_FLAGS;
            topFlags = ContractDetailsMarketField.STK_CFD_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.FUTURE)) {
            flags = ContractDetailsMarketField.FUT_FLAGS;
            topFlags = ContractDetailsMarketField.FUT_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.FUTURES_OPTION) || marketDataType.equals(SecurityType.BAG)) {
            flags = ContractDetailsMarketField.FOP_BAG_FLAGS;
            topFlags = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.OPTION)) {
            flags = ContractDetailsMarketField.OPT;
            topFlags = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.INDEX)) {
            flags = ContractDetailsMarketField.IND_FLAGS;
            topFlags = ContractDetailsMarketField.IND_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.WARRANT) || marketDataType.equals(SecurityType.IOPTION)) {
            flags = ContractDetailsMarketField.WAR_IOPT_FLAGS;
            topFlags = ContractDetailsMarketField.WAR_IOPT_TOP_FLAG;

        } else if (marketDataType.equals(SecurityType.FOREX) || marketDataType.equals(SecurityType.COMMODITY)) {
            flags = ContractDetailsMarketField.CASH_CMDY_FLAGS;
            topFlags = ContractDetailsMarketField.CASH_CMDY_TOP_FLAG;

        } else {
            // Any other type gets empty lists, so onSubscriptionUpdate keeps the section hidden.
            flags = new ArrayList();
            topFlags = new ArrayList();
            // hide market data section for other types
            getRootView().setVisibility(View.GONE);
        }

        // remove elements being used in a preview from a list that is used in expanded view
        visibleFlags = new ArrayList(flags);
        // Preview fields are left out of the expanded panel so the top value is not shown twice.
        visibleFlags.removeAll(topFlags);

        // build flag groups
        flagsPanel = buildFlagsGroup(flags);
        topFlagsPanel = buildFlagsGroup(topFlags);

        topFieldHolder = new MarketDataValueHolder(getRootView(), topFlags);
        // The panel gets this section's own visibleFlags copy, which the panel may change by
        // removing GAP_FILLER.
        marginsPanel = new MarketDataFieldsPanel(getHost(), getSubscriptionModel(), visibleFlags, getSectionContainer());
    }

    @Override public void clearListeners() {
        // Removes only the combo listener that is still attached; in the normal case onRecordEvent
        // has already detached it.
        if (currentRecord != null && recordListener != null) {
            currentRecord.removeListener(recordListener);
        }
        super.clearListeners();
    }
}
