/*
 * A bottom-sheet dialog that lets the user pick one option filter and, for the days filter, type a
 * day count. It takes its OptionExerciseFilterViewModel from the parent fragment, so the dialog
 * and its parent share one state; without a parent fragment it dismisses itself. After the layout
 * is inflated, bindViews wires listeners and observeViewState starts rendering; each emitted state
 * re-checks the radios, shows the day panel and, on a close event, dismisses. A row click forwards
 * to its radio, and the radio's listener calls selectFilter. Pressing Done in the day field calls
 * saveExpInDays.
 */
package atws.activity.exercise

import app.resources.LayoutIds
import app.resources.ViewIds
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import control.Control

/**
 * Dialog that displays option filter selection controls.
 */
class OptionExerciseFilterBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Factory methods plus private extension handlers; the handlers reach the fragment's fields
     * through their receiver, so they are only usable from inside the fragment.
     */
    companion object Factory {
        fun createDefault(): OptionExerciseFilterBottomSheetDialogFragment {
            return createWithArguments()
        }

        /** A dialog with no arguments (as createDefault). */
        fun newInstance(): OptionExerciseFilterBottomSheetDialogFragment = createDefault()

        /**
         * Copies the entries into a fresh Bundle, so keys the caller adds to its own bundle
         * afterwards do not reach the dialog's arguments.
         */
        fun createWithArguments(bundle: Bundle = Bundle()): OptionExerciseFilterBottomSheetDialogFragment {
            val dialog = OptionExerciseFilterBottomSheetDialogFragment()
            dialog.arguments = Bundle().apply { putAll(bundle) }
            return dialog
        }

        /**
         * Renders one state: the close event is handled first, then the radios and panel are
         * updated. Clearing the event changes the current state object in place without emitting,
         * so an observer attaching later does not dismiss again.
         */
        private fun OptionExerciseFilterBottomSheetDialogFragment.onViewStateChanged(viewState: OptionExerciseFilterViewState) {
            viewState.run {
                closeFilterBottomSheetEvent?.let {
                    dismiss()
                    viewModel.clearCloseFilterBottomSheetEvent()
                }

                // Each branch sets all four radios explicitly, so exactly one is checked whatever
                // the previous UI state was.
                when (viewState.selectedOptionFilter) {
                    OptionFilter.STRATEGY -> {
                        strategyRadio.isChecked = true
                        longAndShortRadio.isChecked = false
                        upcomingExpAndDivRadio.isChecked = false
                        expDateRangeRadio.isChecked = false
                    }
                    OptionFilter.LONG_AND_SHORT -> {
                        strategyRadio.isChecked = false
                        longAndShortRadio.isChecked = true
                        upcomingExpAndDivRadio.isChecked = false
                        expDateRangeRadio.isChecked = false
                    }
                    OptionFilter.UPCOMING_EXP_AND_DIV -> {
                        strategyRadio.isChecked = false
                        longAndShortRadio.isChecked = false
                        upcomingExpAndDivRadio.isChecked = true
                        expDateRangeRadio.isChecked = false
                    }
                    OptionFilter.EXP_IN_DAYS -> {
                        strategyRadio.isChecked = false
                        longAndShortRadio.isChecked = false
                        upcomingExpAndDivRadio.isChecked = false
                        expDateRangeRadio.isChecked = true
                        // The day field is reloaded from storage on every EXP_IN_DAYS state; if
                        // storage has no instance, the field keeps its current text.
                        UserPersistentStorage.instance()?.let {
                            selectedExpInDaysEdit.setText(it.selectedExpInDays().toString())
                        }
                    }
                }

                // The day-count panel is shown only while EXP_IN_DAYS is selected and is removed
                // from layout otherwise.
                optionFilterDateRangePanel.visibility = if (viewState.selectedOptionFilter == OptionFilter.EXP_IN_DAYS) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        /**
         * Reacts only to the Done action. Text "30" parses to 30, which is saved, and
         * saveExpInDays then emits a close event that dismisses the sheet. Text "-5" or "100000"
         * parses but is outside 0..99999, so nothing is saved, true is still returned and the
         * sheet stays open. Text "" or "12a" throws NumberFormatException, which is logged and
         * returns false.
         */
        private fun OptionExerciseFilterBottomSheetDialogFragment.onExpInDaysEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    val daysNumber = selectedExpInDaysEdit.text.toString().toInt()
                    if (daysNumber in 0..99999) {
                        viewModel.saveExpInDays(daysNumber)
                    }

                    return true
                } catch (ex: NumberFormatException) {
                    logger.err(ex)
                    return false
                }
            }

            return false
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onStrategyFilterSelected(view: View) {
            viewModel.selectFilter(OptionFilter.STRATEGY)
        }

        /**
         * Row clicks call performClick on the radio so that the row and the radio run the same
         * selection listener; the same pattern holds for the other three rows.
         */
        private fun OptionExerciseFilterBottomSheetDialogFragment.onStrategyRadioClicked(view: View) {
            strategyRadio.performClick()
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onLongAndShortFilterSelected(view: View) {
            viewModel.selectFilter(OptionFilter.LONG_AND_SHORT)
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onLongAndShortRadioClicked(view: View) {
            longAndShortRadio.performClick()
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onUpcomingExpAndDivFilterSelected(view: View) {
            viewModel.selectFilter(OptionFilter.UPCOMING_EXP_AND_DIV)
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onUpcomingExpAndDivRadioClicked(view: View) {
            upcomingExpAndDivRadio.performClick()
        }
        
        private fun OptionExerciseFilterBottomSheetDialogFragment.onExpInDaysFilterSelected(view: View) {
            viewModel.selectFilter(OptionFilter.EXP_IN_DAYS)
        }

        private fun OptionExerciseFilterBottomSheetDialogFragment.onExpDateRangeRadioClicked(view: View) {
            expDateRangeRadio.performClick()
        }
    }

    /**
     * Set in onCreate from the parent fragment's ViewModelProvider, so this dialog and the parent
     * read and write one state instance.
     */
    lateinit var viewModel: OptionExerciseFilterViewModel

    lateinit var strategyRadio: RadioButton
    lateinit var longAndShortRadio: RadioButton
    lateinit var upcomingExpAndDivRadio: RadioButton
    lateinit var expDateRangeRadio: RadioButton
    lateinit var selectedExpInDaysEdit: EditText
    lateinit var optionFilterDateRangePanel: ViewGroup

    override fun getSubscriptionName(): String {
        return "OptionExerciseFilterBottomSheetDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no parent fragment the lateinit stays unset, and the check below dismisses the
        // dialog.
        parentFragment?.let {
            viewModel = ViewModelProvider(it).get(OptionExerciseFilterViewModel::class.java)
        }

        if (!::viewModel.isInitialized) {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views must be bound before observing, because onViewStateChanged writes to the radios,
        // the day field and the panel.
        bindViews(view)
        observeViewState()
    }

    private fun bindViews(view: View) {
        selectedExpInDaysEdit = view.findViewById(ViewIds.exp_in_days_edit)
        selectedExpInDaysEdit.setOnEditorActionListener { textView, actionId, event ->
            onExpInDaysEditorAction(textView, actionId, event)
        }

        optionFilterDateRangePanel = view.findViewById(ViewIds.option_filter_date_range_panel)

        strategyRadio = view.findViewById(ViewIds.grouped_by_strategy_radio)
        strategyRadio.setOnClickListener { onStrategyFilterSelected(it) }

        val strategyRadioPanel = view.findViewById<ViewGroup>(ViewIds.grouped_by_strategy_row)
        strategyRadioPanel.setOnClickListener { onStrategyRadioClicked(it) }
        // The strategy row is shown only when authStore allows strategy grouping, which matches
        // OptionFilter.getAvailableFilters.
        strategyRadioPanel.visibility = if (Control.getInstance().authStore.strategyGroupingAllowed()) View.VISIBLE else View.GONE

        longAndShortRadio = view.findViewById(ViewIds.long_and_short_radio)
        longAndShortRadio.setOnClickListener { onLongAndShortFilterSelected(it) }

        val longAndShortRadioPanel = view.findViewById<ViewGroup>(ViewIds.long_and_short_row)
        longAndShortRadioPanel.setOnClickListener { onLongAndShortRadioClicked(it) }

        upcomingExpAndDivRadio = view.findViewById(ViewIds.upcoming_exp_and_div_radio)
        upcomingExpAndDivRadio.setOnClickListener { onUpcomingExpAndDivFilterSelected(it) }

        val upcomingExpAndDivRadioPanel = view.findViewById<ViewGroup>(ViewIds.upcoming_exp_and_div_row)
        upcomingExpAndDivRadioPanel.setOnClickListener { onUpcomingExpAndDivRadioClicked(it) }

        expDateRangeRadio = view.findViewById(ViewIds.exp_date_range_radio)
        expDateRangeRadio.setOnClickListener { onExpInDaysFilterSelected(it) }

        val expDateRangeRadioPanel = view.findViewById<ViewGroup>(ViewIds.exp_date_range_row)
        expDateRangeRadioPanel.setOnClickListener { onExpDateRangeRadioClicked(it) }
    }

    private fun observeViewState() {
        // Observing with viewLifecycleOwner stops updates once the dialog's view is destroyed, so
        // the lateinit views are not written after teardown.
        viewModel.observe(viewLifecycleOwner) {
            onViewStateChanged(it)
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false, so the inflated layout root itself is returned as the content
        // view.
        return inflater.inflate(LayoutIds.option_exercise_filter_bottom_sheet, container, false)
    }
}
