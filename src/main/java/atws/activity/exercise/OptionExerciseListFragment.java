/*
 * Shows the option-exercise list and reflects its loading state. The fragment builds the
 * option-expiration table layout, subscribes through OptionExerciseListSubscription, and switches
 * between the progress, list and empty-state views according to the table model's ListState. An
 * OptionExerciseFilterViewModel drives the filter label; when the view model carries an
 * apply-filter event, the fragment resubscribes and then clears it. stateUpdater is queued on the
 * table adapter on resume and removed on refresh. The account selector panel is only created when
 * the fragment is not inside a PortfolioContainerFragment.
 */
package atws.activity.exercise;

import amc.table.ListState;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import atws.activity.sydalio.WebAppColumnsChooserActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.BaseOptionsListFragment;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;

import control.Control;

import org.json.JSONException;

import portfolio.Position;

import resources.StringResources;

import app.contract.selection.ContractSelectedParcelable;

public class OptionExerciseListFragment extends BaseOptionsListFragment<OptionExerciseListSubscription> implements RootContainerActivity.RootContainerFragment {
    /**
     * Set in onCreateGuarded2 only when an activity is attached; onViewReady and updateViewState
     * use it without a null check, so it must exist by then.
     */
    public OptionExerciseFilterViewModel viewModel;
    public ViewGroup progressBarContainer;
    public TextView emptyStateText;
    public ViewGroup emptyStateContainer;
    public OneWayScrollPaceableRecyclerView optionExerciseListView;
    public AccountChoicerPanel accountSelectorView;
    /**
     * Kept as one fixed instance so the runnable removed in onRefreshed is the same one queued in
     * onResumeGuarded.
     */
    public final Runnable stateUpdater = () -> updateViewState();

    @Override public RowLayout createTableModel() {
        return LayoutManager.getOptionExpirationLayout();
    }

    @Override public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        if (getActivity() != null) {
            // ViewModelProvider(this) scopes the view model to this fragment, so it survives
            // configuration changes of this fragment.
            this.viewModel = new ViewModelProvider(this).get(OptionExerciseFilterViewModel.class);
        }
    }

    @Override public void onRefreshed() {
        // The panel exists only after ensureAccountSelector has run with both a context and a
        // container, so the null checks here and on resume skip it otherwise.
        if (accountSelectorView != null) {
            accountSelectorView.activate();
        }
        super.onRefreshed();
        ((BaseFixedColumnTableRowAdapter) getTableAdapter()).removePendingRunnable(stateUpdater);
    }

    @Override public void onResumeGuarded() {
        if (accountSelectorView != null) {
            accountSelectorView.deactivate();
        }
        // After the base resume, stateUpdater is queued on the table adapter so the view state can
        // be updated once the adapter runs its pending work.
        super.onResumeGuarded();
        ((BaseFixedColumnTableRowAdapter) getTableAdapter()).addPendingRunnable(stateUpdater);
    }

    @Override public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        // Inside a PortfolioContainerFragment no selector is created, so accountSelectorView stays
        // null.
        if (!(getParentFragment() instanceof PortfolioContainerFragment)) {
            ensureAccountSelector();
        }

        this.optionExerciseListView = (OneWayScrollPaceableRecyclerView) v.findViewById(R.id.option_exercise_list);
        this.emptyStateContainer = (ViewGroup) v.findViewById(R.id.emptyStateContainer);
        this.emptyStateText = (TextView) v.findViewById(R.id.tvEmptyState);
        this.progressBarContainer = (ViewGroup) v.findViewById(R.id.progressBarContainer);

        final TextView tvFilterLabel = (TextView) v.findViewById(R.id.tvCurrentFilter);

        // The observer is tied to the view lifecycle; every new view state updates the filter
        // label and may trigger a resubscribe.
        this.viewModel.observe(getViewLifecycleOwner(), viewState -> updateFilterLabel(tvFilterLabel, viewState));

        ViewGroup optionFilterPill = (ViewGroup) v.findViewById(R.id.optionFilterPill);
        // Tapping the filter pill opens the filter bottom sheet, guarded against duplicates in
        // showFilterDialog.
        optionFilterPill.setOnClickListener(view -> showFilterDialog(view));

        ImageButton manageColumnImageButton = (ImageButton) v.findViewById(R.id.manageColoumsImageButton);
        // The view id is used exactly as spelled in the layout.
        manageColumnImageButton.setOnClickListener(view -> showColumnsChooser(view));
    }

    @Override public String getTitle() {
        return StringResources.getString(Control.instance().getAuthStore().isOptionRollSupported() ? R.string.OPTION_EXERCISE_ROLL : R.string.OPTION_EXERCISE);
    }

    @Override public void onPositionAction(Position position) {
        // Opens the actions bottom sheet for the chosen position through the child fragment
        // manager.
        OptionExerciseActionsBottomSheetFragment.show7(getChildFragmentManager(), ContractSelectedParcelable.fromPortfolioItem(position));
    }

    /**
     * The three state checks are independent; any other ListState leaves the views as they are.
     * Example: EMPTY with the EXP_IN_DAYS filter and a stored day count of 7 hides the progress
     * and list views, shows the empty container, and formats the days text with 7.
     */
    private void updateViewState() {
        OptionExerciseListTableModel tableModel = (OptionExerciseListTableModel) getTableAdapter().getTableModel();
        if (tableModel != null) {
            final ListState state = tableModel.getState();

            if (state == ListState.LOADING) {
                BaseUIUtil.setVisibleOrGone(emptyStateContainer, false);
                BaseUIUtil.setVisibleOrGone(optionExerciseListView, false);
                BaseUIUtil.setVisibleOrGone(progressBarContainer, true);
            }

            if (state == ListState.LOADED) {
                BaseUIUtil.setVisibleOrGone(emptyStateContainer, false);
                BaseUIUtil.setVisibleOrGone(optionExerciseListView, true);
                BaseUIUtil.setVisibleOrGone(progressBarContainer, false);
            }

            if (state == ListState.EMPTY) {
                BaseUIUtil.setVisibleOrGone(progressBarContainer, false);
                BaseUIUtil.setVisibleOrGone(emptyStateContainer, true);
                BaseUIUtil.setVisibleOrGone(optionExerciseListView, false);

                final OptionExerciseFilterViewState viewState = viewModel.getViewState();

                // Stays empty when there is no view state, when persistent storage is missing for
                // EXP_IN_DAYS, or when the filter matches no case.
                String emptyStateTextString = "";
                if (viewState != null) {
                    switch (viewState.getSelectedOptionFilter()) {
                        case UPCOMING_EXP_AND_DIV:
                            emptyStateTextString = StringResources.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_UPCOMING_EXP_DIV);
                            break;
                        case EXP_IN_DAYS:
                            final PersistentSettings persistentSettings = UserPersistentStorage.instance();
                            if (persistentSettings != null) {
                                int selectedDaysCount = persistentSettings.getSelectedDaysCount();
                                emptyStateTextString = StringResources.getFormattedString(R.string.OPTIONS_LIST_EMPTY_TEXT_DAYS_TILL_EXP, selectedDaysCount);
                            }
                            break;
                        case STRATEGY:
                        case LONG_AND_SHORT:
                            emptyStateTextString = StringResources.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_GENERAL);
                            break;
                    }
                }
                emptyStateText.setText(emptyStateTextString);
            }
        }
    }

    @Override public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return new OptionExerciseListSubscription(null, subscriptionKey);
    }

    @Override public String getSubscriptionName() {
        return "OptionExerciseListFragment";
    }

    private void showFilterDialog(View view) {
        if (getActivity() != null) {
            final FragmentManager manager = getChildFragmentManager();
            // Looking up the tag first stops repeated taps from stacking a second dialog, because
            // show registers the dialog under this same tag.
            Fragment fragmentByTag = manager.findFragmentByTag("OptionExerciseFilterBottomSheetDialogFragment");

            if (fragmentByTag == null) {
                OptionExerciseFilterBottomSheetDialogFragment.Factory.newInstance()
                        .show(manager, "OptionExerciseFilterBottomSheetDialogFragment");
            }
        }
    }

    public final void updateFilterLabel(final TextView tvFilterLabel, final OptionExerciseFilterViewState viewState) {
        // For EXP_IN_DAYS without persistent storage the label keeps its previous text.
        switch (viewState.getSelectedOptionFilter()) {
            case LONG_AND_SHORT:
                tvFilterLabel.setText(StringResources.getString(R.string.LONG_AND_SHORT_POSITIONS));
                break;
            case STRATEGY:
                tvFilterLabel.setText(StringResources.getString(R.string.GROUPED_BY_STRATEGY));
                break;
            case UPCOMING_EXP_AND_DIV:
                tvFilterLabel.setText(StringResources.getString(R.string.UPCOMING_EXP_AND_DIV));
                break;
            case EXP_IN_DAYS:
                final PersistentSettings persistentSettings = UserPersistentStorage.instance();
                if (persistentSettings != null) {
                    int selectedDaysCount = persistentSettings.getSelectedDaysCount();
                    tvFilterLabel.setText(StringResources.getFormattedString(R.string.EXPIRING_IN_X_DAYS, selectedDaysCount));
                }
                break;
        }

        // The event is cleared even when no subscription is found, so each applied filter triggers
        // at most one resubscribe attempt.
        if (viewState.getApplyOptionFilterEvent() != null) {
            final OptionExerciseListSubscription subscription = getSubscription();
            if (subscription != null) {
                subscription.resubscribe();
            } else {
                getLog().error(".m_filterSpinner.setOnItemSelectedListener can't resubscribe. Subscription was not found");
            }
            this.viewModel.clearApplyOptionFilterEvent();
        }
    }

    private void showColumnsChooser(View view) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // A fresh layout from createTableModel is passed to the columns chooser.
            WebAppColumnsChooserActivity.launch(activity, createTableModel());
        }
    }

    public final void ensureAccountSelector() {
        // The container is looked up on every call, but the panel is built only once: while it is
        // still null and both a context and the container are present.
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);

        if (accountSelectorView == null) {
            Context context = getContext();
            if (context != null && accountSelectorContainer != null) {
                accountSelectorView = AccountChoicerPanel.createDefault(context);
                accountSelectorView.setSelectable(false);
                accountSelectorView.addTo(accountSelectorContainer);
            }
        }
    }
}
