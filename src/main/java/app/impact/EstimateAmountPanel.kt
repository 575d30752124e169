/*
 * Shows an order's estimated amount with its debit/credit flag, finding the label, amount and flag
 * views in the root view unless they are passed in. bind makes all three visible, then hands the
 * record, order rules, side, order type, limit price and quantity to
 * ImpactOrderEditFragment.updateEstimateAmount, which fills the amount and flag views.
 */
package app.impact

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.impact.orders.ImpactFocusedOrderController
import atws.impact.orders.ImpactOrderEditFragment
import atws.shared.activity.orders.OrderIntentArgs

class EstimateAmountPanel(
    val rootView: View,
    val estimateLabel: View? = rootView.findViewById(R.id.optionEstimateAmountLabel),
    val estimateAmountView: TextView? = rootView.findViewById(R.id.optionEstimateAmountValue),
    val debitCreditView: TextView? = rootView.findViewById(R.id.debit_credit_flag)
) {
    fun bind(
        orderController: ImpactFocusedOrderController,
        intentData: OrderIntentArgs,
        side: Char
    ) {
        // All three null checks come before any visibility change, so a layout lacking any one of
        // the views leaves every view untouched.
        val estimateAmountView = estimateAmountView ?: return
        val estimateLabel = estimateLabel ?: return
        val debitCreditView = debitCreditView ?: return
        estimateAmountView.visibility = View.VISIBLE
        estimateLabel.visibility = View.VISIBLE
        debitCreditView.visibility = View.VISIBLE
        // Shares come from the effective record and may be null, and the ninth argument is always
        // passed as null.
        ImpactOrderEditFragment.updateEstimateAmount(
            estimateAmountView,
            debitCreditView,
            intentData.getRecord(),
            orderController.orderRules,
            side,
            intentData.getEffectiveRecord()?.shares(),
            orderController.selectedOrderType,
            orderController.getLimitPrice(),
            null,
            orderController.quantity
        )
    }
}
