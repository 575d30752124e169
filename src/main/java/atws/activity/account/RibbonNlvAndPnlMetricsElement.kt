/*
 * Immutable ribbon item holding the net liquidation value with its account annotation and the
 * daily, realized and unrealized P&L strings; it always reports the NLV_AND_PNL_METRICS type.
 */
package atws.activity.account

import account.AccountAnnotateData

data class RibbonNlvAndPnlMetricsElement(
    val nlvValue: String,
    val nlvAccountAnnotateData: AccountAnnotateData?,
    val dailyPnlValue: String,
    val dailyPnlPercValue: String,
    val realizedPnlPercValue: String,
    val unrealizedPnlPercValue: String,
) : IRibbonElement {

    override fun getRibbonElementType(): IRibbonElement.RibbonElementType
        = IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS
}
