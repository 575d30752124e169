package atws.activity.contractdetails2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.contractdetails.ContractDetailsPositionSectionBase;
import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import control.Control;
import control.Record;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import portfolio.AccountSummaryData;
import portfolio.PositionUtils;

import app.attrs.Client;

/**
 * Shows one position in contract details: a title with a tinted bullet, the position values, and a
 * row of action buttons. The section has no subscription of its own; updatePosition feeds it the
 * record and position. bindData creates the value adapter, initTitle inflates the title extras,
 * and onContentInflated creates the buttons adapter. The buttons adapter stores the latest
 * position in the outer field, and the click handlers and the P&L sheet read it from there.
 */
public class PositionSectionWrapper extends TooltipCdSectionWrapper {
    /**
     * One shared set of flags is returned by every instance.
     */
    public static final FlagSet POSITION_FLAGS = new FlagSet(MarketDataField.tag451, MarketDataField.tag470, MarketDataField.tag471);

    public TextView titleView;
    public View bullet;
    public PositionDataAdapter positionDataAdapter;
    public PositionButtonsAdapter buttonsAdapter;

    public AccountSummaryData position;

    public PositionSectionWrapper(String sectionId, ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc, boolean withFlag) {
        super(sectionId, panel, activity, conDesc, R.layout.contract_details_section_position, "", withFlag);
    }

    public static PositionSectionWrapper create(String id, ViewGroup panel, ContractDetailsHost activity, ContractDescription2 conDesc) {
        return new PositionSectionWrapper(id, panel, activity, conDesc, false);
    }

    public static PositionSectionWrapper createWithFlag(String id, ViewGroup panel, ContractDetailsHost activity, ContractDescription2 conDesc) {
        return new PositionSectionWrapper(id, panel, activity, conDesc, true);
    }

    @Override
    public BaseCdSectionSubscription createSubscription(ContractDetailsHost host) {
        // Returning null leaves the section without a subscription; its data comes through
        // updatePosition.
        return null;
    }

    @Override
    public FlagSet createCallbacks() {
        return POSITION_FLAGS;
    }

    @Override
    public void bindData(Object extra) {
        positionDataAdapter = new PositionDataAdapter(getRootView());
    }

    @Override
    public View initTitle(String title) {
        View titleView = super.initTitle(title);
        ViewGroup extraTitle = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleView.getContext()).inflate(R.layout.contract_details_section_position_value, extraTitle);
        bullet = titleView.findViewById(R.id.bullet);
        // The bullet is always made visible, and updatePosition may tint it.
        bullet.setVisibility(View.VISIBLE);
        this.titleView = (TextView) titleView.findViewById(R.id.sectionTitle);
        return titleView;
    }

    @Override
    public void setExpanded(boolean expanded3) {
        super.setExpanded(expanded3);
        // The host is told data is loaded after each expand or collapse.
        getHost().onDataLoaded();
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        buttonsAdapter = new PositionButtonsAdapter(getRootView(), getHost());
    }

    public class PositionButtonsAdapter extends ContractDetailsPositionSectionBase {
        public final Button closeButton;
        public final Button rollButton;
        public final Button exerciseButton;
        public final Button deliveryButton;
        public final Button exchangeButton;

        public PositionButtonsAdapter(View container, ContractDetailsHost host) {
            super(container, host);
            // The buttons are inflated without a parent. updateButtons places them into slots with
            // setButton, or passes null when a condition fails.
            closeButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            closeButton.setText(R.string.CLOSE_POSITION_);
            closeButton.setOnClickListener(v -> onCloseClick(host, v));
            rollButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            rollButton.setText(R.string.ROLL_POSITION_);
            rollButton.setOnClickListener(v -> onExitStrategyClicked(v));
            exerciseButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            exerciseButton.setText(R.string.EXERCISE_LAPSE_SHORT);
            exerciseButton.setOnClickListener(v -> onExerciseClick(v));
            deliveryButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            deliveryButton.setText(R.string.DELIVERY);
            deliveryButton.setOnClickListener(v -> onDeliveryClick(v));
            exchangeButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            exchangeButton.setText(R.string.EXCHANGE_POSITION);
            exchangeButton.setOnClickListener(v -> onExchangeClick(v));
        }

        @Override
        public TwsBottomSheetDialogFragment createPnlComputationSheet(String cmd, String requestKey) {
            // This reads the stored position's account id, so updateButtons must already have run.
            return PnLComputationBottomSheetFragment.newInstance(cmd, requestKey, PositionSectionWrapper.this.position.accountId());
        }

        @Override
        public void updateValue(String val, boolean animate) {
            super.updateValue(val, animate);
            // Close and roll text take the same color as the position value.
            int textColor = getValueTextColor(val);
            closeButton.setTextColor(textColor);
            rollButton.setTextColor(textColor);
        }

        @Override
        public void openExitStrategy() {
            // The position's exit strategy text is shown through the host's error display.
            PositionSectionWrapper.this.getHost().showError(PositionSectionWrapper.this.position.getExitStrategy());
        }

        public void updateButtons(Record r, AccountSummaryData position, int mode) {
            // The stored position is what onCloseClick, openExitStrategy and
            // createPnlComputationSheet later read.
            PositionSectionWrapper.this.position = position;
            String mktValueStr = SecurityType.isBond(SecurityType.fromCode(r.getSecType())) ? position.getBondMarketValue() : position.getMarketValue();
            bindPositionWithoutAvgPrice(r, mode, mktValueStr, position.getPositionSize(), position.getAverageCost(), Client.getInstance2().isDailyPnlEnabled() ? position.getDailyPnl() : "", position.getUnrealizedPnl(), position.getRealizedPnl(), position.getCostBasis());
            // Forecast eligibility needs a closable position and an eligible record; it gates both
            // the close slot and the exit strategy slot.
            boolean forecastEligible = position.isClosable() && OrderUtils.isForecastEligible(r);
            // the first argument is the button's slot in the panel
            getButtonAdapter().setButton(4, forecastEligible ? closeButton : null);
            // Roll is offered only for options or futures options, and only when the auth store
            // allows rolling.
            getButtonAdapter().setButton(2, SecurityType.isOptionOrFop(SecurityType.fromCode(r.getSecType())) && Control.getInstance().getAuthStore().isRollAllowed() ? rollButton : null);
            getButtonAdapter().setButton(3, PositionUtils.isExitStrategyEligible(r) ? exerciseButton : null);
            getButtonAdapter().setButton(5, forecastEligible && PositionUtils.isExitStrategyAvailable(r) ? exitStrategyButton : null);
            getButtonAdapter().setButton(6, PositionSectionWrapper.this.isRecordTradable(r) ? deliveryButton : null);
            getButtonAdapter().setButton(9, PositionUtils.isChartEligible(r) ? exchangeButton : null);
        }

        public final void onExitStrategyClicked(View v) {
            PositionSectionWrapper.this.getHost().onRetry();
        }

        public final void onCloseClick(ContractDetailsHost activity, View v) {
            // Close passes side 'B', the flag true and the stored position to the host.
            activity.onOrderSideChanged('B', true, PositionSectionWrapper.this.position);
        }

        public final void onExerciseClick(View v) {
            PositionSectionWrapper.this.getHost().onClose();
        }

        public final void onDeliveryClick(View v) {
            PositionSectionWrapper.this.getHost().onPauseSections();
        }

        public final void onExchangeClick(View v) {
            PositionSectionWrapper.this.getHost().onRefreshNeeded();
        }
    }

    public void updatePosition(Record r, AccountSummaryData position) {
        setRecord(r);
        // The "color" entry is optional; when present it must be a string that Color.parseColor
        // accepts, and it tints the bullet with SRC_ATOP.
        String color = position.get("color");
        if (color != null) {
            Drawable background = bullet.getBackground();
            if (background != null) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                background.setColorFilter(filter);
            }
        }
        titleView.setText(position.getTitle());
        updateTooltipText();
        // The market data show mode is computed once and shared by the buttons and the value
        // adapter.
        int mode = BaseUIUtil.getMktDataShowModeForRecord(r, r.getMktDataAvailability(), false);
        // Buttons refresh only while expanded; the value adapter refreshes whenever it exists.
        if (isExpanded()) {
            buttonsAdapter.updateButtons(r, position, mode);
        }
        if (positionDataAdapter != null) {
            positionDataAdapter.bindPosition(r, position, mode);
        }
    }
}
