/*
 * Shows the option chain settings as a bottom sheet inside ImpactOptionChainFragment: a
 * column-mode picker (simple or detailed), a hide-weeklies preference and an option wizard link.
 * The sheet starts hidden and is expanded after view creation; hiding it by swipe pops the
 * fragment off the back stack. Choices go to ConfigStorage, and the parent chain fragment is told
 * to refresh or recreate its activity. The column-mode rows are reread from storage on each
 * resume.
 */
package atws.impact.options

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.preference.Preference
import atws.app.R
import atws.impact.setting.BaseImpactSettingFragment
import atws.shared.persistent.ConfigStorage
import com.google.android.material.bottomsheet.BottomSheetBehavior
import control.Control
import app.logging.StringUtils

class ImpactOptionSettingFragment : BaseImpactSettingFragment() {

    /**
     * codeName is the string stored in ConfigStorage.impactOptionsColumnMode; an empty stored
     * value is treated as SIMPLE.
     */
    enum class ColumnMode(private val m_codeName: String) {
        SIMPLE("SIMPLE"),
        DETAILED("DETAILED");

        fun codeName() = m_codeName
    }

    /**
     * Set only when the parent is an ImpactOptionChainFragment and cleared on detach, so wizard,
     * refresh and recreate calls become no-ops otherwise.
     */
    private var chainFragment: ImpactOptionChainFragment? = null
    private var bottomSheet: BottomSheetBehavior<*>? = null

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(
            bottomSheet: View,
            slideOffset: Float) = Unit

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // isDetached guards against popping the back stack for a fragment no longer attached.
            if (newState == BottomSheetBehavior.STATE_HIDDEN && !isDetached) {
                dismiss()
            }
        }
    }

    private var wizardLinkView: View? = null
    private var wizardHelpView: View? = null

    override fun getSubscriptionName() = "ImpactOptionSettingFragment"
    override val layoutResId: Int
        get() = R.layout.impact_option_settings

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (parentFragment as? ImpactOptionChainFragment)?.let { chainFragment = it }
    }

    override fun onDetach() {
        super.onDetach()
        chainFragment = null
    }

    private fun dismiss() {
        // popBackStack after the state is saved throws IllegalStateException, so the dismissal is
        // skipped then.
        if (!parentFragmentManager.isStateSaved) {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BottomSheetBehavior.from(view).let {
            bottomSheet = it

            // Starting hidden with skipCollapsed and a zero peek height makes the sheet go
            // straight between hidden and expanded; a downward swipe hides it, which triggers
            // dismiss().
            it.apply {
                state = BottomSheetBehavior.STATE_HIDDEN
                peekHeight = 0
                skipCollapsed = true
                isHideable = true
                addBottomSheetCallback(sheetCallback)
            }
        }

        wizardLinkView = view.findViewById<View>(R.id.option_wizard_link)?.apply {
            setOnClickListener { chainFragment?.openWizard() }
        }
        wizardHelpView = view.findViewById(R.id.option_wizard_help)

        if (savedInstanceState == null) {
            // On first creation the expand is posted 30 ms later so the sheet animates up from
            // hidden; on restore it expands at once.
            view.postDelayed({ bottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED }, 30)
        } else {
            bottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        updateWizardVisibility()
    }

    override fun onResume() {
        super.onResume()
        // Done on every resume so the radio states match the stored mode even if it changed while
        // paused.
        view?.let { setupColumnModeOptions(it) }
    }

    override fun onDestroyView() {
        // Unregistered before the view goes away so a late hidden-state callback cannot dismiss a
        // destroyed sheet.
        bottomSheet?.removeBottomSheetCallback(sheetCallback)
        super.onDestroyView()
    }

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_option_settings)
        setupHideWeekliesPreference()
    }

    private fun updateWizardVisibility() {
        // The same flag drives the default-to-chain preference, the help text and the wizard link
        // together.
        val isWizardAvailable = Control.instance().authStore().isOptionWizardAllowed()

        findPreference<Preference>("DEFAULT_TO_OPTIONS_CHAIN")?.isVisible = isWizardAvailable
        wizardHelpView?.isVisible = isWizardAvailable
        wizardLinkView?.isVisible = isWizardAvailable
    }

    private fun setupHideWeekliesPreference() =
        findPreference<Preference>("HIDE_WEEKLIES")?.setOnPreferenceChangeListener { _, _ ->
            ConfigStorage.instance.apply {
                // Flips the stored flag instead of reading the new value, so it stays in step only
                // while each change event follows the previous one.
                setHideWeeklies(isHideWeeklies().not())
            }

            chainFragment?.requestRefresh()
            // Returning true lets the preference persist its new checked state.
            true
        }

    private fun setupColumnModeOptions(view: View) {
        val simpleColumnsView = view.findViewById<View>(R.id.simple_columns)
        val simpleColumnsOptionRadioButton = simpleColumnsView?.findViewById<RadioButton>(R.id.checkbox)
        val detailedColumnsView = view.findViewById<View>(R.id.detailed_columns)
        val detailedColumnsOptionRadioButton = detailedColumnsView?.findViewById<RadioButton>(R.id.checkbox)

        // The radio buttons ignore taps so clicks land on the enclosing rows, whose listeners
        // decide the change.
        simpleColumnsOptionRadioButton?.isClickable = false
        detailedColumnsOptionRadioButton?.isClickable = false

        val columnMode = ConfigStorage.instance.impactOptionsColumnMode
        // A non-empty stored value matching neither code takes no branch, leaving both options
        // unchecked.
        when {
            StringUtils.isEmpty(columnMode) || columnMode == ColumnMode.SIMPLE.codeName() -> {
                setColumnModeViews(
                    selectedView = simpleColumnsView,
                    selectedButton = simpleColumnsOptionRadioButton,
                    otherView = detailedColumnsView,
                    otherButton = detailedColumnsOptionRadioButton)
            }

            columnMode == ColumnMode.DETAILED.codeName() -> {
                setColumnModeViews(
                    selectedView = detailedColumnsView,
                    selectedButton = detailedColumnsOptionRadioButton,
                    otherView = simpleColumnsView,
                    otherButton = simpleColumnsOptionRadioButton)
            }
        }

        simpleColumnsView?.apply {
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_rows_options_simple)
            findViewById<TextView>(R.id.label).setText(R.string.SIMPLE_COLUMNS)
            findViewById<TextView>(R.id.description).setText(R.string.SIMPLE_COLUMNS_DESCRIPTION)

            setOnClickListener {
                // Acts only when leaving DETAILED; tapping the already-selected simple option,
                // including the empty default, does nothing.
                if (ConfigStorage.instance.impactOptionsColumnMode == ColumnMode.DETAILED.codeName()) {
                    ConfigStorage.instance.impactOptionsColumnMode = ColumnMode.SIMPLE.codeName()
                    setColumnModeViews(
                        selectedView = simpleColumnsView,
                        selectedButton = simpleColumnsOptionRadioButton,
                        otherView = detailedColumnsView,
                        otherButton = detailedColumnsOptionRadioButton)
                    // The activity is recreated only after the new mode is stored, so the rebuilt
                    // screen reads the new value.
                    chainFragment?.recreateActivity()
                }
            }
        }

        detailedColumnsView?.apply {
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_rows_options_detailed)
            findViewById<TextView>(R.id.label).setText(R.string.DETAILED_COLUMNS)
            findViewById<TextView>(R.id.description).setText(R.string.DETAILED_COLUMNS_DESCRIPTION)

            setOnClickListener {

                // Empty counts as SIMPLE here, matching how the initial selection is shown.
                if (ConfigStorage.instance.impactOptionsColumnMode.let { value ->
                        StringUtils.isEmpty(value) || value == ColumnMode.SIMPLE.codeName()
                    }) {
                    ConfigStorage.instance.impactOptionsColumnMode = ColumnMode.DETAILED.codeName()
                    setColumnModeViews(
                        detailedColumnsView,
                        detailedColumnsOptionRadioButton,
                        simpleColumnsView,
                        simpleColumnsOptionRadioButton)
                    chainFragment?.recreateActivity()
                }
            }
        }
    }

    /**
     * Checks and activates one row and clears the other, keeping exactly one option visibly
     * selected.
     */
    private fun setColumnModeViews(
        selectedView: View?,
        selectedButton: RadioButton?,
        otherView: View?,
        otherButton: RadioButton?) {
        selectedButton?.isChecked = true
        selectedView?.isActivated = true

        otherButton?.isChecked = false
        otherView?.isActivated = false
    }
}
