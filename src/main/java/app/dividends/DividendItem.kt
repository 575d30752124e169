/*
 * Wraps one contract adjustment as a table row. It passes the adjustment's dates and amount text
 * through unchanged and reports whether the adjustment is a cash one.
 */
package app.dividends

import app.model.ColumnItem
import dividends.ContractAdjustment

class DividendItem(private val adjustment: ContractAdjustment): ColumnItem()  {

    val isCashAdjustment: Boolean
        get() = adjustment.adjustmentType() == ContractAdjustment.AdjustmentType.CASH

    fun getRecordDate(): String? = adjustment.recordDate()

    fun getDeclarationDate(): String? = adjustment.declarationDate()

    fun getPaymentDate(): String? = adjustment.paymentDate()

    fun getAmountText(): String? = adjustment.amountText()
}
