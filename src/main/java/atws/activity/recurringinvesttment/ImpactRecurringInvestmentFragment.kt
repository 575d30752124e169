package atws.activity.recurringinvesttment

import androidx.annotation.LayoutRes
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.LayoutManager
import atws.shared.ui.table.RowLayout

/**
 * Displays recurring investments with a single column per row, drawn by
 * RecurringInvestmentRowFactory using the HSBC order row layout, and without a list divider. It
 * creates an ImpactRecurringInvestmentSubscription, which createLayout casts back and passes as
 * the row listener; this works because the base creates the subscription before calling
 * createLayout.
 */
class ImpactRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {
    override val isFirstColumnFixed = true

    override fun createLayout(): RowLayout {
        return LayoutManager.createSingleColumnLayout(
            RecurringInvestmentRowFactory(
                subscription as ImpactRecurringInvestmentSubscription
            )
        )
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactRecurringInvestmentSubscription =
        ImpactRecurringInvestmentSubscription(key)

    @get:LayoutRes
    override val rowLayoutResId: Int = R.layout.impact_hsbc_order_row

    override fun loggerName() = "ImpactRecurringInvestmentFragment"
}
