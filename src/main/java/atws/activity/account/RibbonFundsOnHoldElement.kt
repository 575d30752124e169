/*
 * Funds-on-hold ribbon entry; when lists are diffed, any two such entries count as the same item,
 * whatever their data.
 */
package atws.activity.account

import account.AccountAnnotateData

data class RibbonFundsOnHoldElement(
    val portfolioRibbonData: PortfolioRibbonData,
    val value: String,
    val accountAnnotateData: AccountAnnotateData?,
) : IRibbonElement {

    override fun getRibbonElementType() = IRibbonElement.RibbonElementType.FUNDS_ON_HOLD
}
