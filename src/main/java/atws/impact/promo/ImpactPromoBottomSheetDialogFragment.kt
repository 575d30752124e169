/*
 * Shows promo web content inside a bottom sheet. newInstance stores the promo type in the
 * arguments under "promoType". Once the view exists, onViewCreated adds an
 * ImpactPromoWebAppFragment to fragment_holder in the scrollable_single_fragment layout.
 */
package atws.impact.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactPromoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment: Fragment = ImpactPromoWebAppFragment()
        // The child gets this same bundle, because its createSubscription reads "promoType"
        // through requireArguments and fails without it.
        fragment.arguments = arguments
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_holder, fragment)
            .commit()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.scrollable_single_fragment, container, false)

    override fun getSubscriptionName(): String = "ImpactPromoBottomSheetDialogFragment"

    companion object {
        fun newInstance(type: ImpactPromoWebAppType): ImpactPromoBottomSheetDialogFragment {
            return ImpactPromoBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    // The type has to be Serializable to be stored in the bundle this way.
                    putSerializable("promoType", type)
                }
            }
        }
    }
}
