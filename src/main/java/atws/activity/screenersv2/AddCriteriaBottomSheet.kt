/*
 * A bottom sheet for choosing a standard or multi-sort screener, which then opens the criteria
 * activity for that screen type. Factory.show packs the selector, locations, implicit filters,
 * optional initial selection and multi-sort flag into the arguments, and shows the sheet only if
 * none with its tag is already attached. onViewCreated unpacks those arguments and wires the type
 * buttons, learn-more links and disclosure. When the criteria activity returns the expected result
 * code with extras, the extras are posted to the parent fragment manager as a fragment result
 * keyed by TAG, and the sheet dismisses itself.
 */
package atws.activity.screenersv2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import atws.activity.screenersv2.list.ScreenerFilter
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ActivityRequestCodes
import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams
import app.screener.criteria.ScreenerCriteriaFragmentParams

class AddCriteriaBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * This is registered in a property initializer, before the fragment is created, as
     * registerForActivityResult requires. Any other result code, or a result with no extras,
     * leaves the sheet open.
     */
    private val criteriaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == ActivityRequestCodes.SCREENER_CRITERIA_RESULT) {
            result.data?.extras?.let { extras ->
                parentFragmentManager.setFragmentResult(TAG, extras)
                dismiss()
            }
        }
    }

    class Factory {
        fun show(
            fragmentManager: FragmentManager,
            selector: String,
            locations: List<String>,
            implicitFilters: List<ScreenerFilter>,
            initialSelectionParams: ScreenerCriteriaFragmentInitialSelectionParams?,
            supportsMultiSort: Boolean
        ) {
            // This guard keeps repeated calls, such as a double tap, from stacking two sheets.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val sheet = AddCriteriaBottomSheet()
                // With duplicate codes the last filter wins; for example, filters (a,1) and (a,2)
                // give {a=2}.
                val implicitFiltersMap = implicitFilters.associate { it.code to it.value }
                sheet.arguments = bundleOf(
                    SELECTOR_PARAM to selector,
                    LOCATIONS_PARAM to locations,
                    IMPLICIT_FILTERS_PARAM to HashMap(implicitFiltersMap),
                    INITIAL_SELECTION_PARAM to initialSelectionParams,
                    SUPPORTS_MULTI_SORT_PARAM to supportsMultiSort
                )
                sheet.show(fragmentManager, TAG)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing selector, locations list or filter map throws IllegalArgumentException when
        // the view is created, while the initial selection may be null.
        val selector = arguments?.getString(SELECTOR_PARAM) ?: throw IllegalArgumentException("Selector must be provided")
        val locations = arguments?.getStringArrayList(LOCATIONS_PARAM) ?: throw IllegalArgumentException("Locations must be provided")
        // If the stored value is not a HashMap, the safe cast yields null and the same exception
        // follows.
        val implicitFilters = arguments?.getSerializable(IMPLICIT_FILTERS_PARAM) as? HashMap<String, String>
            ?: throw IllegalArgumentException("implicitFilters must be provided")
        val initialSelectionParams = arguments?.getParcelable<ScreenerCriteriaFragmentInitialSelectionParams>(INITIAL_SELECTION_PARAM)

        val panelViewHolder = view.requireViewById<View>(R.id.addCriteriaPanelViewHolder)
        // Both screener buttons launch the same activity with identical parameters except for the
        // screen type; when the fragment has no activity, the click does nothing.
        val screenerTypeHolder = ScreenerTypeHolder(panelViewHolder, listener = object : ScreenerTypeHolder.ScreenerTypeListener {
            override fun onStandardScreenerClicked() {
                activity?.let { activity ->
                    ScreenerCriteriaActivity.launch(
                        activity,
                        criteriaLauncher,
                        ScreenerCriteriaFragmentParams(selector, locations, implicitFilters, ScreenerCriteriaScreenType.STANDARD, initialSelectionParams),
                        true
                    )
                }
            }

            override fun onMultiSortScreenerClicked() {
                activity?.let { activity ->
                    ScreenerCriteriaActivity.launch(
                        activity,
                        criteriaLauncher,
                        ScreenerCriteriaFragmentParams(selector, locations, implicitFilters, ScreenerCriteriaScreenType.MULTI_SORT, initialSelectionParams),
                        true
                    )
                }
            }

            override fun onStandardLearnMoreClicked() {
                LearnMoreBottomSheet.FACTORY.showStandard(parentFragmentManager)
            }

            override fun onMultiSortLearnMoreClicked() {
                LearnMoreBottomSheet.FACTORY.showMultiSort(parentFragmentManager)
            }

            override fun onDisclosureClicked() {
                if (null != activity) {
                    // The activity is only checked here, not passed to openDisclosure; without an
                    // activity the failure is logged and nothing opens.
                    ScreenerSelectionHelper.openDisclosure()
                } else {
                    logger.err(".onViewCreated Can't open disclosure. Activity is missed")
                }
            }
        })

        // A missing flag reads as false, so multi-sort is disabled unless the factory passed true.
        val supportsMultiSort = arguments?.getBoolean(SUPPORTS_MULTI_SORT_PARAM) == true
        screenerTypeHolder.setMultiSortEnabled(supportsMultiSort)
    }

    override fun createSheetContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screener_add_criteria_bottom_sheet, container, false)
    }

    override fun getSubscriptionName() = "AddCriteriaBottomSheet"

    companion object {
        @JvmField
        val FACTORY = Factory()

        /**
         * This one constant serves both as the fragment tag and as the fragment result key.
         */
        private const val TAG = "AddCriteriaBottomSheet"
        private const val SELECTOR_PARAM = "SELECTOR_PARAM"
        private const val LOCATIONS_PARAM = "LOCATIONS_PARAM"
        private const val IMPLICIT_FILTERS_PARAM = "IMPLICIT_FILTERS_PARAM"
        private const val INITIAL_SELECTION_PARAM = "INITIAL_SELECTION_PARAM"
        private const val SUPPORTS_MULTI_SORT_PARAM = "SUPPORTS_MULTI_SORT_PARAM"
    }
}
