/*
 * Drives a focused order-edit step for the limit price. Once the view is ready, it builds a
 * FocusedOrderPricePanel wired to two callbacks, one refreshing the snapshot record and one
 * applying a picked price to the limit-price control. It also builds an OddLotController and
 * observes the subscription's order rules and order data. Record updates feed both controllers,
 * rule changes show a unit or currency symbol in the price view, and data changes refresh the
 * preview panel. Continuing depends on the limit-price control being valid, and showNextStep
 * surfaces that control's label text as a validation error.
 */
package atws.impact.orders

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import app.impact.FocusedOrderPricePanel
import app.impact.ImpactOrderSubscription
import atws.app.R
import atws.shared.activity.orders.OddLotController
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.oe2.Oe2EditorType
import control.Control
import control.Record
import orders.OrderRulesResponse
import org.json.JSONException
import utils.StringUtils

class ImpactFocusedOrderPriceFragment : ImpactFocusedOrderEditFragment() {
    var priceController: FocusedOrderPricePanel? = null
    var oddLotController: OddLotController? = null
    fun initPricePanel(rootView: View) {
        // The first lambda ignores its argument and re-reads the snapshot record. The second
        // lambda receives the chosen price string.
        priceController = FocusedOrderPricePanel(
            rootView.findViewById(R.id.focused_oe_price_panel),
            { updateRecordFromConid(this) },
            { applySelectedPrice(this, it) }
        )
    }

    override fun dismissKeyboard() {
        // The `!!` throws if no record exists for the contract's conidExch key.
        val record = Control.instance().getRecordByKey(intentData.contract().conidExch())
        priceController?.updateSnapshotRecord(record!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.impact_focused_oe_price
    }

    override fun onExtraSetup() {
        // A valid price hides the error and resets the value and currency colors. The preview
        // panel is updated either way.
        if (canContinue()) {
            validationErrorView?.isVisible = false
            orderLogic?.limitPriceControl?.let {
                it.binding?.setValueColor(false)
            }
            updateCurrencyColor(false)
        }
        updatePreviewPanel(orderLogic)
    }

    @Throws(JSONException::class)
    override fun onViewReady(_rootView: View, _savedInstanceState: Bundle?) {
        super.onViewReady(_rootView, _savedInstanceState)
        initPricePanel(_rootView)
        oddLotController = OddLotController(_rootView.findViewById(R.id.odd_lot_data), _rootView as ViewGroup)

        // Both observers are tied to the view lifecycle. Nothing is observed when the subscription
        // or its template is null.
        subscription?.orderTemplate2?.rulesData?.observe(
            viewLifecycleOwner,
            {
                onOrderRulesChanged(this, it)
            }
        )
        subscription?.orderTemplate2?.parcelableData?.observe(
            viewLifecycleOwner,
            {
                onOrderDataChanged(this, it)
            }
        )
    }

    override fun getSubscriptionName(): String = "ImpactFocusedOrderEdit-Price"
    fun getPriceView(): TextView? = currencyCodeView

    override fun getEditorType(): Oe2EditorType? = Oe2EditorType.LIMIT_PRICE
    override fun canContinue(): Boolean {
        // A missing order logic or limit-price control counts as invalid.
        return orderLogic?.limitPriceControl?.isValid() ?: false
    }

    override fun showNextStep() {
        orderLogic?.let { orderLogic ->
            val limitPriceControl = orderLogic.limitPriceControl
            val labelText = limitPriceControl?.labelText
            // A non-null label marks the value and currency in colour even when it is empty. The
            // error view and keypad appear only for non-empty text.
            if (labelText != null) {
                limitPriceControl?.binding?.setValueColor(true)
                updateCurrencyColor(true)
            }

            validationErrorView?.let {
                it.isVisible = labelText.isNullOrEmpty() == false
                it.text = labelText
            }

            if (!labelText.isNullOrEmpty()) keypadContainer?.isVisible = true
        }
    }

    /**
     * The price check is always reported as passing here; canContinue carries the real validity.
     */
    override fun isPriceValid(): Boolean = true

    override fun handleRecordUpdate(record: Record) {
        super.handleRecordUpdate(record)
        priceController?.updateRecord(record)
        oddLotController?.update(record)
    }

    fun showRulesMessage(orderRules: OrderRulesResponse?) {
        // The view is shown only when the rules carry a unit name. The symbol choice also depends
        // on whether the rules report multiple values.
        orderRules?.unitName?.let {
            getPriceView()?.isVisible = true
            getPriceView()?.text = OrderUtils.getCurrencySymbolIfUsd(it, orderRules.hasMultiple())
        }
    }

    companion object {
        fun updateRecordFromConid(fragment: ImpactFocusedOrderPriceFragment) {
            // Nothing happens when the intent is disabled or the panel has not loaded. Beyond
            // that, a missing controller or record throws through `!!`.
            if (!fragment.intentData.isEnabled) return
            if (fragment.subscription?.isPanelLoaded == true) {
                val mRecordConId = fragment.intentData.contract().conidExch()
                val mRecordByKey = Control.instance().getRecordByKey(mRecordConId)
                fragment.priceController!!.updateSnapshotRecord(mRecordByKey!!)
            }
        }

        fun applySelectedPrice(fragment: ImpactFocusedOrderPriceFragment, _price: String) {
            // A price such as "12.50" becomes 12.5, while text that does not parse as a double
            // returns without changes. The number is then passed through the price rules' toPrice,
            // and a missing rules object yields a holder wrapping null.
            val price = StringUtils.removePricePrefixIfNeeded(_price)
            val priceValue = price.toDoubleOrNull() ?: return
            fragment.orderLogic?.let { orderLogic ->
                orderLogic.limitPriceControl?.let { limitPriceControl ->
                    limitPriceControl.setValue(
                        OrderParamValueHolder(
                            fragment.orderLogic?.
                            orderRules?.
                            priceRules?.
                            toPrice(priceValue)
                        )
                    )
                }
            }
        }

        fun onOrderRulesChanged(fragment: ImpactFocusedOrderPriceFragment, orderRules: OrderRulesResponse?) {
            fragment.showRulesMessage(orderRules)
        }

        fun onOrderDataChanged(
            fragment: ImpactFocusedOrderPriceFragment,
            orderData: OrderDataParcelable?
        ) {
            // Each emission refreshes the preview from the current order logic rather than from
            // the emitted data.
            fragment.updatePreviewPanel(fragment.orderLogic)
        }
    }

}
