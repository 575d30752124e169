/*
 * Immutable snapshot of formatted account metrics; updateMetrics leaves each string empty when its
 * source value is missing, and the net liquidation annotation is optional.
 */
package impact.metrics

import account.AccountAnnotateData

data class ImpactAccountMetricsViewState(
    val netLiqValue: String,
    val netLiqAnnotateData: AccountAnnotateData?,
    val dailyPnlValue: String,
    val dailyPnlPercentValue: String,
    val unrealizedPnlValue: String,
    val unrealizedPnlPercent: String
)
