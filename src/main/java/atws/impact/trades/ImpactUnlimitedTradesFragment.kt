/*
 * Impact variant of the unlimited trades list. It changes the layout and snackbar placement, opens
 * impact trade details, and passes a transaction-history flag to the subscription. It also drives
 * a trade push promo banner: onViewReady inflates the banner and wraps it, and each guarded resume
 * calls showIntroBannerIfNeeded. That method may request the "TP" FYI configuration, whose
 * callback posts a show or hide to the UI thread. The banner's buttons act on the IMPACT_TRADES
 * show point, and marking it shown stops later requests.
 */
package atws.impact.trades

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import atws.activity.trades.unlimited.TradeRecord
import atws.activity.trades.unlimited.UnlimitedTradesFragment
import atws.activity.trades.unlimited.UnlimitedTradesSubscription
import atws.app.R
import atws.impact.transactionhistory.ImpactTradeDetailsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseClient
import atws.shared.fyi.FyiDisclaimerFragment
import atws.shared.fyi.TradePushAdvShowPoint
import atws.shared.util.BaseUIUtil
import app.talbenex.ThemePromoBannerView
import com.google.android.material.snackbar.Snackbar
import app.fyi.config.FYIConfiguration
import resources.StringResources
import utils.FeaturesHelper

class ImpactUnlimitedTradesFragment : UnlimitedTradesFragment() {
    /**
     * Stays null until onViewReady, and showIntroBannerIfNeeded does nothing while it is null.
     */
    @JvmField
    var introBanner: ThemePromoBannerView? = null

    override fun getLayoutId() = R.layout.impact_unlimited_trades_fragment

    /**
     * When the subscription reports the FAB as shown, the snackbar's bottom margin becomes FAB
     * size plus FAB bottom margin plus nav_s, so it sits above the button. With no subscription,
     * or no FAB, the base handling is used instead. The cast assumes the snackbar view has
     * MarginLayoutParams.
     */
    override fun showSnackbar(snack: Snackbar) {
        getSubscription()?.takeIf { it.isFabShown() }?.let {
            with(snack.view) {
                val margins: ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
                margins.bottomMargin = StringResources.getDimensionPixelSize(R.dimen.design_fab_size_normal) + StringResources.getDimensionPixelSize(
                    R.dimen.fab_margin_bottom) + StringResources.getDimensionPixelSize(R.dimen.nav_s)
                layoutParams = margins
            }
            snack.show()
        } ?: super.showSnackbar(snack)
    }

    /**
     * Left empty so the base banner setup does nothing; this fragment builds its banner in
     * onViewReady.
     */
    override fun setupBanner(introView: View) {}

    /**
     * The trade JSON and its attributes travel as extras under these string keys.
     */
    override fun openTradeDetails(openTradeDetailsEvent: TradeRecord) {
        startActivity(Intent(activity, ImpactTradeDetailsActivity::class.java).apply {
            putExtra("atws.trade.unlimited.json", openTradeDetailsEvent.tradeJson)
            putExtra("atws.trade.unlimited.code_desc", openTradeDetailsEvent.attributes)
        })
    }

    /**
     * The flag defaults to false when the argument is absent, but requireArguments throws if the
     * fragment has no arguments bundle at all.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): UnlimitedTradesSubscription = super.createSubscription(key, *extraData).also {
        it.setTransactionHistory(requireArguments().getBoolean("atws.impact.transactionhistory", false))
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        (view.requireViewById<View>(R.id.new_feature_intro_stub) as ViewStub).apply {
            layoutResource = R.layout.impact_new_feature_banner
            inflate()
        }
        introBanner = ThemePromoBannerView(
            view.findViewById<View>(R.id.new_feature_intro_container)
        )
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        showIntroBannerIfNeeded()
    }

    private fun showIntroBannerIfNeeded() {
        introBanner?.let { banner ->
            (FeaturesHelper.instance().isTradePushEnabled() && !TradePushAdvShowPoint.IMPACT_TRADES.isShown()).let {
                if (it) {
                    // If there is no FYI counter instance, nothing happens and the banner keeps
                    // its current state.
                    BaseClient.getInstance().getFyiCounterInstance()?.requestConfiguration("TP") { configuration ->
                        onFyiConfigurationReady(banner, this, configuration)
                    }
                } else {
                    banner.hide()
                }
            }
        }
    }

    companion object {
        private fun onFyiConfigurationReady(banner: ThemePromoBannerView, fragment: ImpactUnlimitedTradesFragment, fyiConfiguration: FYIConfiguration) {
            // The banner is shown when the configuration is not enabled and hidden when it is.
            // Both branches go through runOnUiThread, whatever thread delivers the callback.
            if (!fyiConfiguration.isEnabled) {
                BaseUIUtil.runOnUiThread {
                    showTradePushBanner(banner, fragment)
                }
            } else {
                BaseUIUtil.runOnUiThread {
                    hideIntroBanner(banner)
                }
            }
        }

        private fun showTradePushBanner(banner: ThemePromoBannerView, fragment: ImpactUnlimitedTradesFragment) {
            // Enable opens the disclaimer and maybe-later records the not-now choice. Close marks
            // the point as shown, so the next resume hides the banner.
            banner.show(
                StringResources.getString(R.string.TRADE_PUSH_NOTIFICATIONS_TITLE_MTA),
                StringResources.getString(R.string.TRADE_PUSH_NOTIFICATIONS_IMPACT_BANNER),
                onEnable = { openTradePushDisclaimer(fragment) },
                onMaybeLater = { processTradePushNotNow(fragment) },
                onClose = { markTradePushShown() }
            )
        }

        private fun openTradePushDisclaimer(fragment: ImpactUnlimitedTradesFragment) =
            FyiDisclaimerFragment.show(fragment.requireActivity(), TradePushAdvShowPoint.IMPACT_TRADES)

        private fun processTradePushNotNow(fragment: ImpactUnlimitedTradesFragment) =
            TradePushAdvShowPoint.IMPACT_TRADES.processNotNowChoice(fragment)

        private fun markTradePushShown() =
            TradePushAdvShowPoint.IMPACT_TRADES.markAsShown()

        private fun hideIntroBanner(banner: ThemePromoBannerView) {
            banner.hide()
        }
    }
}
