/*
 * Impact-styled close-currency confirmation sheet. setupWarningView binds the title and
 * description views and fills them for the joined selected symbols, and showWarningState later
 * refreshes the same texts, so it needs setupWarningView to have run first. Both the check box and
 * the continue button lead to loadPreview.
 */
package atws.impact.converter

import resources.AndroidResources
import currency.BaseCurrencyProvider
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.dialog3.MessageDialog
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R

class ImpactCloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {
    /**
     * Lateinit and assigned only in setupWarningView; reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var warningTitle: TextView
    lateinit var warningDescription: TextView

    override fun getSubscriptionName(): String = "ImpactCloseCurrencyBottomSheetFragment"

    override fun setupWarningView() {
        super.setupWarningView()
        warningTitle = warningView.findViewById(R.id.close_currency_warning_title)
        warningDescription = warningView.findViewById(R.id.close_currency_warning_description)
        val labels = BaseCloseCurrencyBottomSheetFragment.joinSymbols(symbols)
        warningTitle.text = buildConversionMessage(labels)
        warningDescription.text = AndroidResources.formatString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, labels)
        val checkBox = warningView.findViewById<View>(R.id.dialog_check_box)
        // Whether the check box shows is decided by the base class.
        updateViewVisibility(checkBox)
        checkBox.setOnClickListener { onCheckBoxClicked(this, it) }
        warningView.findViewById<Button>(R.id.continue_button).setOnClickListener { onContinueClicked(this, it) }
    }

    override fun getRowLayoutId() = R.layout.impact_close_currency_row

    override fun getContentLayoutId() = R.layout.impact_close_currency_bottom_sheet

    override fun showWarningState() {
        val labels = BaseCloseCurrencyBottomSheetFragment.joinSymbols(symbols)
        warningTitle.text = buildConversionMessage(labels)
        warningDescription.text = AndroidResources.formatString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, labels)
    }

    /**
     * Names the target currency when a base currency is known, for example "...convert X to Y";
     * otherwise it uses the generic base-currency wording.
     */
    fun buildConversionMessage(labels: String): String {
        val baseCurrency = BaseCurrencyProvider.instance
        return if (baseCurrency.hasBaseCurrency()) {
            AndroidResources.formatString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_Y, labels, baseCurrency.baseCurrency)!!
        } else {
            AndroidResources.formatString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_BASE_CURRENCY, labels)!!
        }
    }

    companion object {
        @JvmStatic fun onCheckBoxClicked(dialog: ImpactCloseCurrencyBottomSheetFragment, v: View) {
            // An unauthenticated user is shown an acknowledgement message, but the preview is
            // loaded either way.
            if (!control.Control.getInstance().authStore.isAuthenticated) {
                MessageDialog.acknowledgeId(144)
            }
            dialog.loadPreview()
        }

        /**
         * Same as the check-box path, without the authentication check.
         */
        @JvmStatic fun onContinueClicked(dialog: ImpactCloseCurrencyBottomSheetFragment, v: View) {
            dialog.loadPreview()
        }
    }
}
