/*
 * Shows a bottom sheet where the user picks one sector or industry and hands the choice back
 * through the fragment result API. show() opens at most one sheet per TAG and stores Params in the
 * arguments. createSubscription reads those Params to build ScreenerIndustrySubscription.
 * onViewCreated binds the subscription's grouped selector to the view. On Done, the subscription's
 * result goes to the parent fragment manager under TAG, and the sheet then closes.
 */
package atws.activity.screenersv2.industry

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.fragment.groupedselector.GroupedSelectorBinder
import atws.shared.activity.base.BaseSubscription
import atws.ui.TwsBottomSheetDialogFragmentWithSubscription

class ScreenerIndustrySelectorBottomSheetDialogFragment :
    TwsBottomSheetDialogFragmentWithSubscription<ScreenerIndustrySubscription>() {

    private var selector: GroupedSelectorBinder? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ScreenerIndustrySubscription {
        val arguments = requireArguments()
        // requireNotNull throws if the arguments lack PARAMS or hold another type, so the fragment
        // has to be created through show().
        return ScreenerIndustrySubscription(
            key,
            requireNotNull(arguments.getParcelable<Parcelable>(PARAMS) as? ScreenerIndustrySubscription.Params)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binder was given this view; clearing it stops the binder from outliving the view it
        // was built for.
        selector = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selector =
            GroupedSelectorBinder(requireSubscription().groupedSelector,  object: GroupedSelectorBinder.Listener {
                override fun onDone() {
                    // The RESULT value is null when nothing is selected, because getResult finds
                    // no selected header or item.
                    parentFragmentManager.setFragmentResult(
                        TAG,
                        bundleOf(RESULT to requireSubscription().getResult())
                    )
                    // Dismiss comes after the result is set, so the parent has the result by the
                    // time the sheet goes away.
                    dismiss()
                }
            }, view, this)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.grouped_selector_fragment_view_holder, container, false)

    override fun subscriptionName() = TAG

    companion object {
        const val TAG = "ScreenerIndustrySelectorBottomSheetDialogFragment"
        private const val PARAMS = "PARAMS"
        const val RESULT = "RESULT"

        fun show(
            fragmentManager: FragmentManager,
            params: ScreenerIndustrySubscription.Params
        ) {
            // If a fragment with TAG is already in the manager, a second call does nothing, so
            // repeated taps don't stack sheets.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                ScreenerIndustrySelectorBottomSheetDialogFragment().apply {
                    arguments = bundleOf(PARAMS to params)
                }.apply {
                    show(fragmentManager, TAG)
                }
            }
        }

    }
}
