/*
 * Shows performance details for one contract in a bottom sheet. show stores the contract string
 * under CONIDEX and displays the dialog; when its view is first created, the dialog reads that
 * string back and adds a PerformanceDetailsWebAppFragment with a height ratio of 0.8 into the view
 * with id fragment_holder.
 */
package atws.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class PerformanceDetailsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on first creation: after recreation the child fragment manager restores the
        // existing child, so adding again would stack a second copy. Without a CONIDEX argument no
        // child is added.
        if (savedInstanceState == null) {
            arguments?.getString("CONIDEX")?.let {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_holder, PerformanceDetailsWebAppFragment.create(it, 0.8f), "PERFORMANCE_DETAILS_BOTTOM_SHEET_DIALOG_WEB_APP_FRAGMENT_TAG")
                    .commit()
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }

    override fun getSubscriptionName() = "PerformanceDetailsBottomSheetDialogFragment"

    companion object {
        @JvmStatic
        fun show(conidExStr: String, fragmentManager: FragmentManager) {
            val bundle = Bundle()
            bundle.putString("CONIDEX", conidExStr)

            val performanceDetailsBottomSheetDialogFragment = PerformanceDetailsBottomSheetDialogFragment()
            performanceDetailsBottomSheetDialogFragment.arguments = bundle
            performanceDetailsBottomSheetDialogFragment.show(fragmentManager, "PERFORMANCE_DETAILS_BOTTOM_SHEET")
        }
    }
}
