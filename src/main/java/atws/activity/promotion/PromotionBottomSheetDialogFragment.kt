/*
 * Shows a bottom-sheet dialog that hosts a promotion web app. The static show copies every
 * app-open startup parameter into the dialog's arguments as strings. Once the view exists,
 * onViewCreated reads push_type and campaign_params from those arguments, builds WebAppParams
 * against the promo base URL, and hands them to a child PromotionWebAppFragment in the
 * single-fragment layout.
 */
package atws.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams

class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun getSubscriptionName(): String? =
        "PromotionBottomSheetDialogFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val params = WebAppParams()
        params.baseUrl = LinksUtils.getPromoUrl()
        // The push_type argument becomes the path relative to the promo base URL; getString yields
        // null when the startup params carried no such key, as it does for campaign_params below.
        params.relUrl = requireArguments().getString("push_type")
        params.uriQuery = mapOf("campaign_params" to requireArguments().getString("campaign_params"))
        params.setSkipSsoAuthentication(true)

        val fragment: Fragment = PromotionWebAppFragment()
        fragment.arguments = Bundle().apply { putParcelable("atws.activity.webapp.url.data", params) }
        // Adding only when the holder is empty keeps a second web fragment from stacking on the
        // one the child manager restores after the dialog is recreated.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null)
            childFragmentManager.beginTransaction().add(R.id.fragment_holder, fragment).commit()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.single_fragment, container, false)

    companion object {

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val arguments = Bundle().apply {
                for ((key, value) in AppStartupParamsMgr.getInstance().appOpenParams())
                    putString(key, value)
            }

            val f = PromotionBottomSheetDialogFragment().apply {
                this.arguments = arguments
            }

            f.show(fragmentManager, "promotion")
        }
    }
}
