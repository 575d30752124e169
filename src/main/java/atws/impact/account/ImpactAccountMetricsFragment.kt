/*
 * Shows net liquidation value plus daily and unrealized P&L, each with a colored amount and a
 * bracketed percent, and refreshes them from the subscription's view-state flow. onViewReady binds
 * the views, makes the root open account details on tap, sets the screen-reader order and starts
 * collecting states. updateFromState then writes each value and hides the whole view unless
 * PortfolioTotalsManager reports totals as visible. The view fields must be bound before the first
 * state arrives, which holds because collection is launched only after they are assigned.
 */
package atws.impact.account

import account.AccountAnnotateData

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import atws.app.R
import atws.activity.base.BaseFragment
import atws.activity.portfolio.PortfolioTotalsManager
import atws.impact.account.details.AccountDetailsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.ComplianceAnnotationUtil
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil

import impact.metrics.ImpactAccountMetricsSubscription
import impact.metrics.ImpactAccountMetricsViewState

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ImpactAccountMetricsFragment : BaseFragment<ImpactAccountMetricsSubscription>() {

    /**
     * These lateinit views are assigned in onViewReady; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivNetLiqAnnotation: ImageView
    private lateinit var netLiqValue: TextView
    private lateinit var dailyPnLValue: TextView
    private lateinit var dailyPnLPercent: TextView
    private lateinit var unrealizedPnLValue: TextView
    private lateinit var unrealizedPnLPercent: TextView

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // no-op
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_portfolio_account_data, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        ivNetLiqAnnotation = view.findViewById(R.id.annotationIcon)
        netLiqValue = view.findViewById(R.id.netLiqValue)
        dailyPnLValue = view.findViewById(R.id.dailyPnLValue)
        dailyPnLPercent = view.findViewById(R.id.dailyPnLPercent)
        unrealizedPnLValue = view.findViewById(R.id.unrealizedPnLValue)
        unrealizedPnLPercent = view.findViewById(R.id.unrealizedPnLPercent)
        // Tapping anywhere on the root view opens the account details screen.
        view.setOnClickListener { v -> openAccountDetails(v) }

        // The screen reader visits the views in the order listed in METRIC_VIEW_IDS.
        AccessibilityHelper.setScreenReaderOrder(view, METRIC_VIEW_IDS)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view lifecycle is at least STARTED; it is cancelled
            // on stop and restarted on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest drops an unfinished update when a newer state arrives, so only the
                // latest state is shown.
                getSubscription().getViewState().collectLatest { updateFromState(it) }
            }
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ImpactAccountMetricsSubscription {
        return ImpactAccountMetricsSubscription(key)
    }

    override fun getSubscriptionName(): String {
        return "ImpactAccountMetricsFragment"
    }

    // Wraps a percent value in parentheses, appending '%' when it is missing.
    private fun formatPercent(value: String): String {
        // Examples: " 1.5 " gives "(1.5%)", "-2%" gives "(-2%)", and a blank string gives "" with
        // no brackets.
        val trim = value.trim()
        if (trim.isEmpty())  {
            return ""
        }
        val hasPercentSymbol = trim.last() == '%'
        return if (hasPercentSymbol) "($trim)" else "($trim%)"
    }

    private fun updateFromState(viewState: ImpactAccountMetricsViewState) {
        // Returns without touching views when detached, since the colors below need a context.
        val context = context ?: return
        // The comparison with true hides the view when isVisible() returns false or null.
        view?.visibility = if (PortfolioTotalsManager.isVisible() == true) View.VISIBLE else View.GONE
        netLiqValue.text = viewState.netLiqValue

        // The icon is shown and bound only when annotation data exists; otherwise it is hidden and
        // left unbound.
        ivNetLiqAnnotation.visibility = if (viewState.netLiqAnnotateData != null) View.VISIBLE else View.GONE
        viewState.netLiqAnnotateData?.let {
            ComplianceAnnotationUtil.bind(it, ivNetLiqAnnotation, ivNetLiqAnnotation, "Portfolio", null)
        }

        dailyPnLValue.text = viewState.dailyPnlValue
        // The color is derived from the raw value string, not from a parsed number.
        dailyPnLValue.setTextColor(BaseUIUtil.getColorByString(viewState.dailyPnlValue, context))
        dailyPnLPercent.text = formatPercent(viewState.dailyPnlPercentValue)
        // The color uses the unformatted percent string, not the bracketed text shown.
        dailyPnLPercent.setTextColor(BaseUIUtil.getColorByString(viewState.dailyPnlPercentValue, context))

        unrealizedPnLValue.text = viewState.unrealizedPnlValue
        unrealizedPnLValue.setTextColor(BaseUIUtil.getColorByString(viewState.unrealizedPnlValue, context))
        unrealizedPnLPercent.text = formatPercent(viewState.unrealizedPnlPercent)
        unrealizedPnLPercent.setTextColor(BaseUIUtil.getColorByString(viewState.unrealizedPnlPercent, context))
    }

    private fun openAccountDetails(view: View) {
        // Does nothing if the fragment is not attached to an activity.
        val activity = this.activity ?: return
        startActivity(Intent(activity, AccountDetailsActivity::class.java))
    }

    companion object {
        /**
         * Defines the screen-reader order used in onViewReady; reordering this list changes the
         * order in which the labels and values are read.
         */
        val METRIC_VIEW_IDS = listOf(
            R.id.title,
            R.id.netLiqValue,
            R.id.dailyPnLLabel,
            R.id.dailyPnLValue,
            R.id.dailyPnLPercent,
            R.id.totalPnLLabel,
            R.id.unrealizedPnLValue,
            R.id.unrealizedPnLPercent
        )
    }
}
