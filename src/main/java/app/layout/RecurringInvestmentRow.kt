/*
 * Pairs one recurring investment with its market record, which can be replaced. investment simply
 * returns recurringInvestment.
 */
package app.layout

import app.model.ColumnItem
import atws.shared.recurringinvestment.RecurringInvestment
import control.Record

class RecurringInvestmentRow(
        val recurringInvestment: RecurringInvestment,
        var record: Record
) : ColumnItem() {
    /** The investment of the row (as recurringInvestment). */
    val investment: RecurringInvestment
        get() = recurringInvestment
}
