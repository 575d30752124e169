/*
 * Bottom sheet that offers actions for one option position on the option-exercise portfolio:
 * contract details, roll, exercise and close. show7 packs the contract into arguments and shows
 * the sheet once per fragment manager tag; createContentView reads it back, finds the matching
 * position, builds an OrderActionsHelper and adds only the buttons the position qualifies for.
 * While open it listens to the option-exercise portfolio and closes itself when the position
 * disappears or drops to zero quantity; onDestroy removes that listener. It also acts as its own
 * BaseFragmentHost, resolving views from its inflated content.
 */
package atws.activity.exercise;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import app.contract.selection.ContractSelectedParcelable;

import control.Control;

import portfolio.Position;
import portfolio.PositionUtils;

import zalbevio.PortfolioListener;
import zalbevio.PortfolioListenerAdapter;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;

public class OptionExerciseActionsBottomSheetFragment extends TwsBottomSheetDialogFragment implements BaseFragmentHost {
    /**
     * Root view from createContentView; findViewById depends on it and returns null until it is
     * set.
     */
    public ViewGroup contentView;
    public TextView descriptionView;
    public LinearLayout buttonContainer;
    public Button detailsButton;
    public Button rollButton;
    public Button exerciseButton;
    public Button closeButton;
    /**
     * Set only once a position is found; the button handlers that call it are attached in the same
     * path.
     */
    public OrderActionsHelper actionsController;
    /**
     * Read from the arguments in createContentView and read by the portfolio listener, which does
     * nothing while it is null.
     */
    public ContractSelectedParcelable contract;

    public static OptionExerciseActionsBottomSheetFragment newInstance(Bundle args) {
        OptionExerciseActionsBottomSheetFragment fragment = new OptionExerciseActionsBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show7(FragmentManager fm, ContractSelectedParcelable contractSelection) {
        Bundle args = new Bundle();
        args.putParcelable("atws.contractdetails.data", contractSelection);
        // A sheet already showing under the tag makes this call a no-op, so repeated taps do not
        // stack sheets.
        Fragment existing = fm.findFragmentByTag("optionExerciseActionsBottomSheet");
        if (existing == null) {
            OptionExerciseActionsBottomSheetFragment fragment = newInstance(args);
            fragment.show(fm, "optionExerciseActionsBottomSheet");
        }
    }

    // BaseFragmentHost

    @Override
    public Fragment getFragment4() {
        return this;
    }

    @Override
    public Activity getHostActivity() {
        return BaseFragmentLogic.safeActivityOf(this);
    }

    @Override
    public View findViewById(int id) {
        if (contentView != null) {
            return contentView.findViewById(id);
        } else {
            // Logs with a fresh exception so the call stack of the early lookup is recorded.
            CommonUtils2.logErrorWithCause("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    @Override
    public BaseSubscription getSubscription() {
        // The sheet has no subscription of its own; both subscription methods return the shared
        // null objects.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public boolean onDialogAction(int actionCode, Dialog dialog, Bundle extras) {
        return false;
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return BaseSubscription.SubscriptionKey.NULL_KEY;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.option_exercise_actions_bottom_sheet, container, false);
        // requireArguments throws if the sheet was created without arguments; show7 supplies them.
        this.contract = ContractSelectedParcelable.requireFromBundle(requireArguments());
        ZalbeVioType portfolioType = ZalbeVioType.OPTION_EXERCISE;
        Position position = PositionUtils.findPosition(contract, portfolioType);
        // With no matching position the sheet dismisses itself and returns the bare layout, so no
        // listener is registered and no buttons are built.
        if (position == null) {
            CommonUtils2.logError("Cannot open bottom sheet since could not find position in Portfolio. Contract: " + contract);
            dismiss();
            return contentView;
        }

        // Registered here and removed in onDestroy, which looks the portfolio up again and skips
        // removal if it is gone.
        Control.getInstance().getPortfolio(portfolioType).addListener(portfolioListener);
        actionsController = new OrderActionsHelper(getBaseActivity(), contract, position, portfolioType);
        bindDescription(contract);
        addActionButtons(inflater, contract, position);
        return contentView;
    }

    @Override
    public void onDestroy() {
        ZalbeVio optionExercisePortfolio = Control.getInstance().getPortfolio(ZalbeVioType.OPTION_EXERCISE);
        if (optionExercisePortfolio != null) {
            optionExercisePortfolio.removeListener(portfolioListener);
        }
        super.onDestroy();
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public final void addActionButtons(LayoutInflater baseLayoutInflater, ContractSelectedParcelable contract, Position position) {
        buttonContainer = contentView.findViewById(R.id.buttonContainer);

        // Details and close are added unconditionally; roll and exercise depend on the checks
        // below.
        detailsButton = createActionButton(baseLayoutInflater, R.string.QUOTE_DETAILS_CAPITAL);
        detailsButton.setOnClickListener(v -> openCapitalDetails(position, v));
        buttonContainer.addView(detailsButton);

        rollButton = createActionButton(baseLayoutInflater, R.string.ROLL_POSITION_);
        rollButton.setOnClickListener(v -> {
            onRollClicked(v);
        });
        SecurityType secType = SecurityType.fromCode(contract.getSecTypeCode());
        // Roll is added only when SecurityType.isOptionOrFop accepts the type, trading is allowed
        // and the helper yields a label.
        if (SecurityType.isOptionOrFop(secType) && Control.getInstance().getAuthStore().isTradingAllowed()) {
            if (actionsController.getLabel() != null) {
                buttonContainer.addView(rollButton);
            }
        }

        exerciseButton = createActionButton(baseLayoutInflater, R.string.EXERCISE_OPTION);
        exerciseButton.setOnClickListener(v -> {
            onExerciseClicked(v);
        });
        // Exercise is added only for positions PositionUtils.isExitStrategyEligible accepts.
        if (PositionUtils.isExitStrategyEligible(position)) {
            buttonContainer.addView(exerciseButton);
        }

        closeButton = createActionButton(baseLayoutInflater, R.string.CLOSE_POSITION_);
        closeButton.setOnClickListener(v -> {
            onCloseClicked(v);
        });
        // Colored with the theme's colorSell attribute.
        closeButton.setTextColor(BaseUIUtil.getThemeColorForView(closeButton, R.attr.colorSell));
        buttonContainer.addView(closeButton);
    }

    public final void bindDescription(ContractSelectedParcelable contract) {
        descriptionView = contentView.findViewById(R.id.oea_contract_description);
        descriptionView.setText(contract.getDetails().getDescription());
    }

    public final Button createActionButton(LayoutInflater inflater, int messageId) {
        // Inflated with no parent, so the XML root's layout attributes are dropped and addView
        // later gives the button the container's default layout params.
        Button button = (Button) inflater.inflate(R.layout.center_aligned_button, null);
        button.setText(messageId);
        return button;
    }

    /**
     * Each handler below hands off to one helper call and then dismisses the sheet.
     */
    public final void openCapitalDetails(Position position, View view) {
        RecordUiUtils.openContractDetails(getActivity(), position, null);
        dismiss();
    }

    public final void onRollClicked(View view) {
        actionsController.openComboOrderDefault();
        dismiss();
    }

    public final void onExerciseClicked(View view) {
        actionsController.openChart();
        dismiss();
    }

    public final void onCloseClicked(View view) {
        actionsController.createClosePosition();
        dismiss();
    }

    @Override
    public String getLogTag() {
        return "OptionExerciseActionsBottomSheetFragment";
    }

    public final PortfolioListener portfolioListener =
            new PortfolioListenerAdapter() {
                @Override
                public void onPositionRemoved(ZalbeVio portfolio, final int index) {
                    // Copied to a local so the null check and the lookup use one reference.
                    ContractSelectedParcelable safeContract = contract;
                    if (safeContract != null) {
                        Position position = PositionUtils.findPosition(safeContract, ZalbeVioType.OPTION_EXERCISE);
                        // Any removal event triggers a fresh lookup; the sheet closes if the
                        // position is gone or its quantity string is exactly "0".
                        // dismissAllowingStateLoss avoids an exception when the callback arrives
                        // after state was saved.
                        if (position == null || StringUtils.isEqual("0", position.getPositionQuantity())) {
                            dismissAllowingStateLoss();
                        }
                    }
                    
                }
            };
}
