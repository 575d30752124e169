/*
 * Ribbon entry of type REGULAR; its placeholder flag also counts toward item identity when ribbon
 * lists are diffed.
 */
package atws.activity.account

import account.AccountAnnotateData

data class RibbonElement(
    val portfolioRibbonData: PortfolioRibbonData,
    val value: String,
    val accountAnnotateData: AccountAnnotateData?,
    val isPlaceHolder: Boolean
) : IRibbonElement {

    override fun getRibbonElementType() = IRibbonElement.RibbonElementType.REGULAR
}
