/*
 * Shows a grouped-selector bottom sheet for picking screener themes, driven by a
 * ScreenerThemeSelectorSubscription built from Params passed in the fragment arguments. When the
 * user is done, the selection goes to the parent FragmentManager as a fragment result under this
 * fragment's tag, and the sheet dismisses itself.
 */
package atws.activity.screenersv2.theme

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

class ScreenerThemeSelectorBottomSheetDialogFragment :
    TwsBottomSheetDialogFragmentWithSubscription<ScreenerThemeSelectorSubscription>() {

    private var selector: GroupedSelectorBinder? = null

    companion object {
        private const val TAG = "ScreenerThemeSelectorBottomSheetDialogFragment"
        private const val PARAMS = "PARAMS"
        const val RESULT = "RESULT"

        fun show(fm: FragmentManager, params: ScreenerThemeSelectorSubscription.Params) {
            // Skips showing when a fragment with TAG is already added, so repeated calls open only
            // one sheet.
            if (fm.findFragmentByTag(TAG) == null) {
                val fragment = ScreenerThemeSelectorBottomSheetDialogFragment()
                fragment.arguments = bundleOf(PARAMS to params)
                fragment.show(fm, TAG)
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ScreenerThemeSelectorSubscription {
        val args = requireArguments()
        // requireNotNull throws IllegalArgumentException when the arguments lack Params or hold a
        // different Parcelable type.
        val params = requireNotNull(
            args.getParcelable<Parcelable>(PARAMS) as? ScreenerThemeSelectorSubscription.Params
        )
        return ScreenerThemeSelectorSubscription(key, params)
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.grouped_selector_fragment_view_holder, parent, false)

    override fun getSubscriptionName() = TAG

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binder along with the destroyed view; onViewCreated builds a new one for the
        // next view.
        selector = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        selector = GroupedSelectorBinder(
            groupedSelectorSubscriptionLogic = requireSubscription().groupedSelector,
            listener = object : GroupedSelectorBinder.Listener {
                override fun onDone() {
                    // The request key is TAG and the selection sits under RESULT, so a listener on
                    // the parent FragmentManager for that key receives it.
                    parentFragmentManager.setFragmentResult(
                        TAG,
                        bundleOf(RESULT to requireSubscription().getSelectionResult())
                    )
                    dismiss()
                }
            },
            view = view,
            fragment = this
        )
    }
}
