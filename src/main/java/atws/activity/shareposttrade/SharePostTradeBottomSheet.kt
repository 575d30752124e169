/*
 * Hosts a web app for sharing a trade inside a bottom sheet. show() packs the contract id, account
 * allocation id, side label and relative url into WebAppParams in the sheet's arguments. On first
 * creation those arguments are copied into a child SharePostTradeWebAppFragment added to
 * fragment_holder. The child keeps its subscription, so onDestroy destroys it. The child closes
 * the sheet through dismissSheet.
 */
package atws.activity.shareposttrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import atws.shared.web.WebAppParams
import control.AppType
import control.TradeAction
import webapp.sharepost.SharePostTradeSubscription

class SharePostTradeBottomSheet : TwsBottomSheetDialogFragment() {

    override fun getSubscriptionName() = "SharePostTradeBottomSheet"

    /**
     * With the Impact app type and an attached context, the dark or light Impact bottom sheet
     * style is chosen from the current theme. Otherwise, including when the sheet is detached and
     * context is null, the base theme is used.
     */
    override fun getTheme(): Int =
        when {
            AppType.impact() -> {
                context?.let {
                    when {
                        ThemeUtils.isDarkTheme(it) -> R.style.Theme_Impact_Dark_BottomSheetDialog
                        else -> R.style.Theme_Impact_Light_BottomSheetDialog
                    }
                } ?: super.getTheme()
            }

            else -> super.getTheme()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the web fragment itself, so adding
        // it again would create a duplicate.
        if (savedInstanceState == null) {
            val initData = requireArguments()
            val webFragment = SharePostTradeWebAppFragment().also {
                // The child gets a copy of the sheet's arguments, including the WebAppParams entry
                // stored by show().
                it.arguments = Bundle().apply {
                    putAll(initData)
                }
            }
            childFragmentManager.beginTransaction().add(R.id.fragment_holder, webFragment, SHARE_POST_FRAGMENT_TAG).commit()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The web app fragment keeps its subscription, so the sheet destroys it explicitly.
        // Children of other types are skipped by the safe cast.
        for (childFragment in childFragmentManager.fragments) {
            val webAppFragment = childFragment as? SharePostTradeWebAppFragment
            val subscription = webAppFragment?.subscription
            subscription?.destroy(true)
        }
    }

    companion object {

        @JvmStatic
        fun show(fragmentManager: FragmentManager, contractId: Int, orderSide: TradeAction, accountId: String?) {
            val fragment = SharePostTradeBottomSheet()
            fragment.arguments = Bundle().apply {
                putParcelable("atws.activity.webapp.url.data", WebAppParams()
                            .setRelUrl("share-email")
                            .setConid(contractId)
                            .setAccountAllocationId(accountId)
                            .setSide(ORDER_SIDE_LABELS[orderSide.getCode()]))
            }

            fragment.show(fragmentManager, "SharePostTradeBottomSheet")
        }

        private val ORDER_SIDE_LABELS = mapOf(
                'B' to "buy",
                'S' to "sell"
        )

        const val SHARE_POST_FRAGMENT_TAG = "SharePostTradeWebAppFragment"
    }

    fun dismissSheet() {
        // Allowing state loss lets a web app callback close the sheet even after the host's state
        // has been saved.
        dismissAllowingStateLoss()
    }
}
