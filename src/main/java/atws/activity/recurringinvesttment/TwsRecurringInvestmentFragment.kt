package atws.activity.recurringinvesttment

import androidx.annotation.LayoutRes
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.ui.table.LayoutManager
import atws.shared.ui.table.RowLayout

/**
 * Displays recurring investments using the shared layout from LayoutManager, the standard
 * recurring_investment_row layout and the default list divider; it also implements
 * ConfigMenuSupport and keeps the base RecurringInvestmentSubscription.
 */
class TwsRecurringInvestmentFragment : BaseRecurringInvestmentFragment(), ConfigMenuSupport {
    override fun loggerName() = "TwsRecurringInvestmentFragment"

    override fun createLayout(): RowLayout {
        return LayoutManager.getRecurringInvestmentsLayout()
    }

    override val isFirstColumnFixed = false

    @get:LayoutRes
    override val rowLayoutResId: Int =
        R.layout.recurring_investment_row
}
