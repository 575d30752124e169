/*
 * Extends the P&L row into a collapsible position section. It adds a chevron toggle, a two-column
 * grid of action buttons, an exit strategy button, tappable P&L fields that open a computation
 * bottom sheet, and contract clarification for crypto. bindPosition stores the record, delegates
 * to the P&L row binding, then shows the position holder only for a non-zero position, italicises
 * highlighted values and requests clarification text. Subclasses supply openExitStrategy and may
 * replace the computation sheet through createPnlComputationSheet.
 */
package atws.activity.contractdetails;

import app.contracts.SecurityType;
import portfolio.AccountSummaries;
import portfolio.AccountSummaryData;
import portfolio.PositionUtils;
import app.logging.StringUtils;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.contractdetails2.AccountChangeClickListener;
import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment;
import atws.app.R;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

public abstract class ContractDetailsPositionSectionBase extends ContractDetailsPnlRowBase {
    public final ChevronView expandChevron;
    public final ContractClarificationUILogic clarificationLogic;
    public final ButtonsAdapter buttonAdapter;
    public RecyclerView buttonHolder;
    public final View rowView;
    public final View positionHolderView;

    public final Button exitStrategyButton;

    public final ContractDetailsHost hostActivity;

    /**
     * Starts true, matching a section shown expanded; only the toggle listener changes it.
     */
    public boolean expanded = true;

    public ContractDetailsPositionSectionBase(View rowView, ContractDetailsHost hostActivity) {
        super(rowView);
        this.rowView = rowView;
        this.hostActivity = hostActivity;
        expandChevron = rowView.findViewById(R.id.position_expand_button);
        positionHolderView = rowView.findViewById(R.id.position_holder);
        // When the feature is enabled, average price, unrealized P&L and, when present, daily P&L
        // become tappable and get an icon style. All of them share onPnlFieldClicked, which tells
        // them apart by view id.
        if (Control.getInstance().getAuthStore().isFeatureEnabled()) {
            View.OnClickListener onClickListener = this::onPnlFieldClicked;
            getAvgPrice().applyIconStyle();
            getUnrealizedPnl().applyIconStyle();

            getAvgPrice().getView().setOnClickListener(onClickListener);
            getUnrealizedPnl().getView().setOnClickListener(onClickListener);
            if (getDailyPnl() != null) {
                getDailyPnl().applyIconStyle();
                getDailyPnl().getView().setOnClickListener(onClickListener);
            }
        }

        if (expandChevron != null) {
            // toggleClickListener is a field initializer, so it is already assigned when this
            // constructor body runs. The section header is made clickable only when the chevron
            // exists.
            expandChevron.setOnClickListener(toggleClickListener);

            final View sectionHeader = rowView.findViewById(R.id.position_section_header);
            if (sectionHeader != null) {
                sectionHeader.setOnClickListener(toggleClickListener);
            }
        }

        buttonHolder = rowView.findViewById(R.id.button_holder);
        // The layout must contain button_holder, since it is used without a null check; the grid
        // has two columns.
        buttonHolder.setLayoutManager(new GridLayoutManager(rowView.getContext(), 2));
        buttonAdapter = new ButtonsAdapter();
        buttonHolder.setAdapter(buttonAdapter);

        // Inflated without a parent; this class does not attach it to any view.
        exitStrategyButton = (Button) hostActivity.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
        exitStrategyButton.setText(R.string.EXIT_STRATEGY);
        // The click is wrapped in an AccountChangeClickListener before it reaches
        // openExitStrategy.
        exitStrategyButton.setOnClickListener(new AccountChangeClickListener(this::onExitStrategyClicked));

        clarificationLogic = new ContractClarificationUILogic(rowView, -1);
    }

    public final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The wrapper is looked up on each click. If it is missing, nothing changes, including
            // the expanded flag.
            View positionSection = rowView.findViewById(R.id.position_section_wrapper);
            if (positionSection != null) {
                if (expanded) {
                    expanded = false;
                    positionSection.setVisibility(View.GONE);
                    expandChevron.setDirection(Chevron.Direction.DOWN);
                } else {
                    expanded = true;
                    positionSection.setVisibility(View.VISIBLE);
                    expandChevron.setDirection(Chevron.Direction.UP);
                }
            }
        }
    };

    @Override
    public void bindPosition(Record record, int side, String positionValue,
                      String avgPriceText, String marketValueText,
                      String dailyPnlText, String unrealizedPnlText,
                      String costBasisText, String realizedPnlText,
                      String pctOfPortfolioText) {


        // The record is stored before the super call because updateValue, reached through it,
        // reads this.record for the zigzag target. onPnlFieldClicked also reads it later.
        setRecord(record);
        super.bindPosition(record, side, positionValue, avgPriceText, marketValueText, dailyPnlText, unrealizedPnlText,
                costBasisText, realizedPnlText, pctOfPortfolioText);

        if (positionHolderView != null) {
            // The position holder is shown only when positionValue is a non-zero number; any other
            // text hides it.
            if (!PositionUtils.isNonZeroNumber(positionValue)) {
                positionHolderView.setVisibility(View.GONE);
            } else {
                positionHolderView.setVisibility(View.VISIBLE);
            }
        }

        // Highlighted records show the bound P&L values in italics.
        if (record.isHighlighted()) {
            getMarketValue().setTextStyle(Typeface.ITALIC);
            getUnrealizedPnl().setTextStyle(Typeface.ITALIC);
            getCostBasis().setTextStyle(Typeface.ITALIC);
            if (getRealizedPnl() != null) {
                getRealizedPnl().setTextStyle(Typeface.ITALIC);
            }
            if (getDailyPnl() != null) {
                getDailyPnl().setTextStyle(Typeface.ITALIC);
            }
        }

        // initialize Contract Clarification
        String clarificationText = record.getClarificationText();
        // Clarification is requested only for crypto contracts with non-empty clarification text.
        if (StringUtils.isNotEmpty(clarificationText) && SecurityType.isCrypto(record.getSecurityType())) {
            clarificationLogic.requestFor(clarificationText, ContractClarificationOrigin.POSITION);
        }
    }

    public void bindPositionWithoutAvgPrice(Record record, int side, String positionValue,
                                     String avgPriceText, String marketValueText,
                                     String unrealizedPnlText,
                                     String costBasisText, String realizedPnlText,
                                     String pctOfPortfolioText) {

        // Passing null as the daily text makes the base binding skip the daily P&L field.
        bindPosition(
                record, side, positionValue, avgPriceText,
                marketValueText, null, unrealizedPnlText,
                costBasisText, realizedPnlText, pctOfPortfolioText);
    }

    public ButtonsAdapter getButtonAdapter() {
        return buttonAdapter;
    }

    public abstract void openExitStrategy();

    public TwsBottomSheetDialogFragment createPnlComputationSheet(String fieldTag, String tradingClass) {
        return PnLComputationBottomSheetFragment.newInstance(fieldTag,
                tradingClass,
                null);
    }

    /**
     * The average price, unrealized and daily P&L views map to tags "A", "U" and "D"; any other
     * view id throws IllegalArgumentException. With no bound record, the click does nothing.
     * Otherwise the sheet receives the record's category as trading class and is shown on the
     * host's fragment manager with an empty tag.
     */
    public final void onPnlFieldClicked(View view) {
        int id = view.getId();
        String fieldTag;
        if (id == R.id.avg_px) {
            fieldTag = "A";
        } else if (id == R.id.unrl_pnl) {
            fieldTag = "U";
        } else {
            if (id != R.id.daily_pnl) {
                throw new IllegalArgumentException("No field id exist to this view.");
            }
            fieldTag = "D";
        }

        Record record = this.record;
        if (record != null) {
            TwsBottomSheetDialogFragment sheet = createPnlComputationSheet(fieldTag, record.getCategory());
            sheet.show(hostActivity.getSupportFragmentManager(), "");
        }
    }

    /**
     * With an account id, the description is the account summary's title, or its fallback title
     * when the title is empty. It is null when the record has no portfolio or no summary for that
     * id. Without an account id, it is the record's description.
     */
    public static String resolveDescription(Record record, String accountId) {
        String description;
        if (StringUtils.isNotEmpty(accountId)) {
            description = null;
            AccountSummaries ais = record.getPortfolio();
            if (ais != null) {
                AccountSummaryData ai = ais.getAccountSummary(accountId);
                if (ai != null) {
                    description = ai.getTitle();
                    if (StringUtils.isEmpty(description)) {
                        description = ai.getFallbackTitle();
                    }
                }
            }
        } else {
            description = record.getDescription();
        }
        return description;
    }

    /**
     * The position in the contract conid: the record's position when the record is that
     * contract's, else null.
     */
    public static String getPositionValue(Record record, String conid) {
        return StringUtils.equals(record.conid(), conid) ? record.getPosition() : null;
    }

    /**
     * Drops any clarification requests still pending.
     */
    public void resetClarificationUi() {
        clarificationLogic.flushPending();
    }

    private void onExitStrategyClicked(View v) {
        openExitStrategy();
    }
}
