/*
 * Shows the contract's position section. It has a title that switches between delivery and regular
 * position text, a value row, and a strip of action buttons managed by the inner PositionButtons.
 * bindData hides the section and builds two callback field sets, a small one for the collapsed
 * state and a larger one for the expanded state. Both sets get the same optional fields, depending
 * on bond type and account capabilities, and createCallbacks picks between them by expanded state.
 * Each record update first decides visibility, then binds the record to the value row and, only
 * when expanded, to the buttons.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import resources.StringResources;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.CloseSideBottomSheet;
import atws.activity.contractdetails.ContractDetailsPositionRow;
import atws.activity.contractdetails.ContractDetailsPositionSectionBase;
import atws.activity.contractdetails.PartitionAllocationUtils;
import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import control.Control;
import control.Record;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import portfolio.PositionUtils;

import app.attrs.Client;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class PositionSection extends TooltipCdSectionWrapper {

    public static CdSectionWrapperId persistentSettings = CdSectionWrapperId.OPTION;

    /**
     * Base fields requested while expanded; bindData builds currentColumnIds from them.
     */
    public static final FlagSet sideColumnIds = new FlagSet(new Integer[]{
        MarketDataField.BID_SIZE,
        MarketDataField.ASK_SIZE,
        MarketDataField.BID,
        MarketDataField.ASK,
        MarketDataField.DAY_LOW,
        MarketDataField.DAY_HIGH,
        MarketDataField.CLOSE,
        MarketDataField.LAST_YIELD,
        MarketDataField.CHANGE_PRECENT,
        MarketDataField.CHANGE
    });

    /**
     * Base field requested while collapsed; bindData builds defaultColumnIds from it.
     */
    public static final FlagSet positionColumnIds = new FlagSet(new Integer[]{
        MarketDataField.LAST_YIELD
    });

    public TextView positionTitle;

    /**
     * Both sets stay null until bindData runs, so createCallbacks returns null before then.
     */
    public FlagSet defaultColumnIds;

    public FlagSet currentColumnIds; // callback fields when expanded.

    public PositionButtons positionButtons;

    public ContractDetailsPositionRow valueSection;

    public PositionSection (ViewGroup parent, ContractDetailsHost host, ContractDescription2 self, boolean isExpandable) {
        super(persistentSettings.getId(), parent, host, self, R.layout.contract_details_section_position,
            StringResources.getString(persistentSettings.getCaptionResId()), isExpandable);
    }

    @Override
    public FlagSet createCallbacks() {
        return isExpanded() ? currentColumnIds : defaultColumnIds;
    }

    @Override
    public void bindData(Object data) {

        View rootView = getRootView();
        // Starts hidden; updateVisibility shows it once a record qualifies.
        rootView.setVisibility(View.GONE);

        valueSection = new ContractDetailsPositionRow(rootView);

        defaultColumnIds = new FlagSet(positionColumnIds);
        currentColumnIds = new FlagSet(sideColumnIds);

        // Bonds get tag45 and other types get tag10. The checks below add each optional field to
        // both sets alike, so the sets differ only in their base fields.
        if (SecurityType.isBond(SecurityType.fromCode(getSubscriptionModel().getSecType()))) {
            defaultColumnIds.addFlag(MarketDataField.tag45);
            currentColumnIds.addFlag(MarketDataField.tag45);
        } else {
            defaultColumnIds.addFlag(MarketDataField.tag10);
            currentColumnIds.addFlag(MarketDataField.tag10);
        }

        if (Client.getInstance2().isDailyPnlEnabled()) {
            defaultColumnIds.addFlag(MarketDataField.tag54);
            currentColumnIds.addFlag(MarketDataField.tag54);
        }

        if (control.Control.getInstance().getAuthStore().isAllocationEnabled()) {
            defaultColumnIds.addFlag(MarketDataField.tag186);
            currentColumnIds.addFlag(MarketDataField.tag186);
        }

        if (Control.getInstance().getAuthStore().isMarginEnabled()) {
            defaultColumnIds.addFlag(MarketDataField.tag224);
            currentColumnIds.addFlag(MarketDataField.tag224);
        }

        if (Control.getInstance().getAuthStore().isComboEnabled()) {
            defaultColumnIds.addFlag(MarketDataField.tag451);
            currentColumnIds.addFlag(MarketDataField.tag451);
        }

    }

    @Override
    public View initTitle(String title) {
        View titleLayout = super.initTitle(title);
        // The section's own title view; onRecordChangedOnUi switches its text between delivery and
        // regular position.
        positionTitle = titleLayout.findViewById(R.id.sectionTitle);
        ViewGroup sectionTitleExtraContainer = titleLayout.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleLayout.getContext()).inflate(R.layout.contract_details_section_position_value, sectionTitleExtraContainer);
        return titleLayout;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        positionButtons = new PositionButtons(getRootView(), getHost());
    }

    @Override
    public void onRecordChangedOnUi(Record r) {
        // The record is stored before the visibility check, so it is kept even while the section
        // is hidden.
        setRecord(r);
        if (updateVisibility(r)) {
            return;
        }

        // The show mode is computed once and shared by the buttons and the value row.
        int conIdexMode = BaseUIUtil.getMktDataShowModeForRecord(r, r.getExchange(), false);
        positionTitle.setText(r.isDelivery() ? R.string.POSITION_DELIVERY : R.string.POSITION);

        if (isExpanded()) {
            positionButtons.bindRecord(r, conIdexMode);
        }

        if (valueSection != null) {
            valueSection.bindRecord(r, conIdexMode);
        }

        updateTooltipText();
    }

    /**
     * Shows or hides the section depending on tradability and partition allocation; returns true when hidden.
     */
    public final boolean updateVisibility(Record r) {
        // Shown when the record is tradable and the section is expandable, or when the record is
        // partitioned but not eligible for partition allocation. For example, a tradable,
        // unpartitioned record in a non-expandable section stays hidden.
        boolean isHidden = !((isRecordTradable(r) && isExpandable()) || (r.isPartitioned() && !PartitionAllocationUtils.isEligibleForPartitionAllocation(r)));
        int visibility = isHidden ? View.GONE : View.VISIBLE;
        if (getRootView().getVisibility() != visibility) {
            getRootView().setVisibility(visibility);
        }
        return isHidden;
    }

    @Override
    public void clearListeners() {
        // positionButtons is created in onContentInflated, which must have run before listeners
        // are cleared.
        positionButtons.resetClarificationUi();
        super.clearListeners();
    }

    /**
     * Creates every action button up front and places them in numbered slots of the base class's
     * button adapter. A slot gets either its button or null. updateValue re-evaluates the slots on
     * each value change. Slots: 1 close side, 2 roll, 3 exercise, 4 close position, 5 exit
     * strategy, 6 delivery, 9 exchange.
     */
    public class PositionButtons extends ContractDetailsPositionSectionBase {

        public Button closePositionButton;

        public Button closeSideButton;

        public Button rollButton;

        public Button exerciseButton;

        public CloseSideBottomSheet closeSideSheet;

        public final Button deliveryButton;

        public final Button exchangeButton;

        public final int secondaryTextColor3;

        public PositionButtons(View view, final ContractDetailsHost host) {
            super(view, host);

            closePositionButton = createButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_POSITION_,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClosePositionClick(host, v);
                    }
                });
            closeSideButton = createButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_SIDE,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCloseSideSheet(host, v);
                    }
                });
            // The listener clears closeSideSheet when the sheet reports dismissal, so the button
            // can open the sheet again. The host must be a BaseActivity, as the cast requires.
            host.getSupportFragmentManager()
                .setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", (BaseActivity) host,
                    (requestKey, result) -> onCloseSideSheetDismissed(requestKey, result));

            rollButton = createButton(host, R.layout.contract_details_section_position_button, R.string.ROLL_POSITION_,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRollClick(v);
                    }
                });
            exerciseButton = createButton(host, R.layout.contract_details_section_position_button, R.string.EXERCISE_LAPSE_SHORT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onExerciseClick(v);
                    }
                });
            // Slots 3, 6 and 9 are first filled from the record held when the buttons are built;
            // updateValue sets them again later.
            getButtonAdapter().setButton(3, PositionUtils.isExitStrategyEligible(record) ? exerciseButton : null);

            deliveryButton = createButton(host, R.layout.contract_details_section_position_button, R.string.DELIVERY,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeliveryClick(v);
                    }
                });
            getButtonAdapter().setButton(6, PositionSection.this.isRecordTradable(record) ? deliveryButton : null);

            exchangeButton = createButton(host, R.layout.contract_details_section_position_button, R.string.EXCHANGE_POSITION,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onExchangeClick(v);
                    }
                });
            boolean isChartEligible = PositionUtils.isChartEligible(record);
            if (isChartEligible) {
                TooltipType.MFUND_EXCHANGE_AD.shouldBeShown();
            }
            getButtonAdapter().setButton(9, isChartEligible ? exchangeButton : null);

            secondaryTextColor3 = BaseUIUtil.getThemeColor(view.getContext(), R.attr.secondary_text);
        }

        private static void onClosePositionClick(ContractDetailsHost host, View v) {
            // Passes side 'B', true and a null third argument to the host.
            host.onOrderSideChanged('B', true, null);
        }

        public final void onCloseSideSheetDismissed(String requestKey, Bundle result) {
            // Clearing the reference lets showCloseSideSheet create a new sheet.
            closeSideSheet = null;
        }

        public final void onDeliveryClick(View v) {
            PositionSection.this.getHost().onPauseSections();
        }

        public final void onExchangeClick(View v) {
            PositionSection.this.getHost().onRefreshNeeded();
        }

        private void onRollClick(View v) {
            PositionSection.this.getHost().onRetry();
        }

        private void onExerciseClick(View v) {
            PositionSection.this.getHost().onClose();
        }

        @Override
        public void openExitStrategy() {
            PositionSection.this.getHost().showError(null);
        }

        @Override
        public void updateValue(String value, boolean requoted) {
            super.updateValue(value, requoted);
            boolean isEligible = OrderUtils.isCashQuantityEligible(record);
            // Records that are not eligible use the secondary text colour; eligible ones are
            // coloured by the value's sign.
            int textColor = !isEligible ? secondaryTextColor3 : getSignColor(value);

            // Until the record is loaded, only the base update runs and no slot changes.
            if (record == null || !record.isLoaded()) {
                return;
            }

            closePositionButton.setTextColor(textColor);
            // Close position and close side share the cash-quantity eligibility check and the
            // computed text colour.
            getButtonAdapter().setButton(4, isEligible ? closePositionButton : null);

            closeSideButton.setTextColor(textColor);
            getButtonAdapter().setButton(1, isEligible ? closeSideButton : null);

            rollButton.setTextColor(textColor);
            getButtonAdapter().setButton(2, RecordUiUtils.canShowRecordAction(record) ? rollButton : null);

            getButtonAdapter().setButton(3, PositionUtils.isExitStrategyEligible(record) ? exerciseButton : null);

            getButtonAdapter().setButton(6, PositionSection.this.isRecordTradable(record) ? deliveryButton : null);

            boolean isChartEligible = PositionUtils.isChartEligible(record);
            if (isChartEligible) {
                TooltipType.MFUND_EXCHANGE_AD.shouldBeShown();
            }
            getButtonAdapter().setButton(9, isChartEligible ? exchangeButton : null);

            // While an account change is pending, slot 5 keeps its previous content and a warning
            // is logged.
            if (!Control.getInstance().isAccountChangePending()) {
                isEligible = OrderUtils.isCashQuantityEligible(record);
                getButtonAdapter().setButton(5, (isEligible && PositionUtils.isExitStrategyAvailable(record)) ? exitStrategyButton : null);
            } else {
                CommonUtils2.logWarning("onRecordChanged ignored - AccountChangePending");
            }
        }

        public final Button createButton(ContractDetailsHost host, int buttonLayout, int buttonText, View.OnClickListener listener) {
            // Inflated with a null root, so the button gets no layout params from its XML root.
            Button button = (Button) host.getLayoutInflater().inflate(buttonLayout, null);
            button.setText(buttonText);
            button.setOnClickListener(listener);

            return button;
        }

        @Override
        public void bindRecord(Record r, int conIdexMode) {
            super.bindRecord(r, conIdexMode);
            // A record without an account id clears slot 1. updateValue also sets slot 1 from
            // cash-quantity eligibility, so whichever call runs last decides it.
            boolean isRecordFullyLoaded = StringUtils.isNotEmpty(r.getAccountId());
            getButtonAdapter().setButton(1, isRecordFullyLoaded ? closeSideButton : null);
        }

        public final void showCloseSideSheet(ContractDetailsHost host, View v) {
            // A second tap while the sheet is open only logs a warning; the dismiss listener
            // clears the reference.
            if (closeSideSheet == null) {
                closeSideSheet = new CloseSideBottomSheet();
                closeSideSheet.show(host.getSupportFragmentManager(), "close_side");
            } else {
                CommonUtils2.logWarning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.");
            }
        }
    }
}
