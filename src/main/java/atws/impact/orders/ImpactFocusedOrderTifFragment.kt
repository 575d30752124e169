/*
 * Handles the time-in-force step of the focused order flow: continuing is allowed only when the
 * selected destination's time in force is supported. Quote info, the ad, the disclaimer and
 * disclosure are all turned off. showNextStep shows the validation error, and a rules refresh
 * hides it again once the choice is valid.
 */
package atws.impact.orders

import android.os.Bundle
import android.view.View
import atws.app.R
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType
import orders.OrderDestination

class ImpactFocusedOrderTifFragment : ImpactFocusedOrderEditFragment() {

    override fun shouldShowQuoteInfo(): Boolean = false

    /**
     * The tif control's raw value is unwrapped to an OrderDestination; a null control, value or
     * time in force gives false.
     */
    override fun canContinue(): Boolean =
            ((orderController?.tifControl?.getRawValue() as OrderParamValueHolder?)
                ?.getValue() as OrderDestination?)
                ?.let { it.getTimeInForce()?.isSupported == true }
                ?: false

    override fun getLayoutId() = R.layout.impact_focused_oe_tif

    override fun getTitleContext() = TitleViewModel.TitleContext.FOCUSED_TIF

    override fun isPriceValid(): Boolean = false

    override fun allowsDisclosure(): Boolean = false

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        validationErrorView = view.findViewById(R.id.validationErrorMessage)
        setAdVisibility(false)
        updateDisclaimerVisibility(false)
    }


    override fun getEditorType() = Oe2EditorType.TIF

    override fun getSubscriptionName() = "ImpactFocusedOrderEdit-TIF"

    override fun showNextStep() {
        validationErrorView?.visibility = View.VISIBLE
    }

    override fun onRulesRefresh() {
        super.onRulesRefresh()
        if (canContinue()) validationErrorView?.visibility = View.GONE
    }

}
