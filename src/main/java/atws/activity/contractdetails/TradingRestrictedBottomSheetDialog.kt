/*
 * Bottom sheet that shows why trading is restricted, supplying its own layout and subscription
 * name to the shared base dialog. Instances are made through createInstance, which stores the
 * reasons text in the fragment arguments under a fixed key.
 */
package atws.activity.contractdetails

import android.os.Bundle

import app.resources.LayoutIds

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    override fun getSubscriptionName(): String = "TradingRestrictedBottomSheetDialog"

    override fun getLayoutId(): Int = LayoutIds.trading_restricted_dialog

    companion object {
        @JvmStatic
        fun createInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            return TradingRestrictedBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putCharSequence(
                        "TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons
                    )
                }
            }
        }
    }
}
