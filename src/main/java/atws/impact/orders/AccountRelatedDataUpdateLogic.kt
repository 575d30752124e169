/*
 * Looks up to four buying-power and cash text views in a content view, records their starting
 * visibility, and fills them from a BuyingPowerDisplay. postAccountUpdate posts applyAccountData
 * through BaseTwsPlatform, which writes label and value pairs chosen by DisplayType.
 * setDisplayMode switches between hiding every found view and restoring the visibility captured at
 * construction. The AccountError check happens when posting, not when the posted block later runs.
 */
package atws.impact.orders

import resources.StringResources
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import atws.app.R
import atws.shared.activity.orders.BuyingPowerDisplay
import atws.shared.activity.orders.OrderEntryCallbacks
import atws.shared.app.BaseTwsPlatform
import utils.StringUtils

/**
 * Updates the account-related views (buying power and available cash)
 * according to the display type and the current DisplayMode.
 */
class AccountRelatedDataUpdateLogic(
    contentView: View,
    val fragment: OrderEntryCallbacks,
    val displayType: DisplayType
) {
    companion object {
        /**
         * A null display does nothing, and each view that was not found is skipped through the
         * safe calls.
         */
        fun applyAccountData(display: BuyingPowerDisplay?, logic: AccountRelatedDataUpdateLogic) {
            display?.let {
                val record = logic.fragment.orderRecord
                when (logic.displayType) {
                    DisplayType.BuyingPower -> {
                        // The pair's first element is the label, which is capitalized, and its
                        // second element is the value text.
                        val labelVal = display.buildLabelValuePair(record)
                        logic.buyingPowerValueView?.text = labelVal.second
                        logic.buyingPowerLabelView?.text = StringUtils.capitalizeWords(labelVal.first)
                    }
                    DisplayType.Both -> {
                        // A display that matches the primary shows its formatted quantity under
                        // the fixed AVAILABLE_ESTIMATED label. Otherwise it shows its own buying
                        // power under its own capitalized label.
                        val availableEst = when (display.isSameAsPrimary()) {
                            true -> {
                                Pair(
                                    display.formatQuantityWithUnit(record),
                                    StringResources.f(R.string.AVAILABLE_ESTIMATED)
                                )
                            }
                            false -> {
                                Pair(display.buyingPower(), StringUtils.capitalizeWords(display.getLabel()))
                            }
                        }
                        val (estimatedDisplay, estimatedLabel) = availableEst
                        logic.buyingPowerValueView?.text = estimatedDisplay
                        logic.buyingPowerLabelView?.text = estimatedLabel
                        // Without a note the estimated value is shown in the cash view as well
                        val (cashText, labelLabelRes) = when {
                            display.getNote().isNullOrEmpty() -> Pair(
                                display.formatQuantityWithUnit(record),
                                R.string.AVAILABLE_ESTIMATED
                            )
                            else -> Pair(display.buildNoteText(), R.string.AVAILABLE_CASH)
                        }
                        // Only the label is a string resource id, so it is resolved here, after
                        // the choice of pair.
                        logic.availableCashView?.text = cashText
                        logic.availableCashLabelView?.text = StringResources.f(labelLabelRes)
                    }
                }
            }
        }
    }

    enum class DisplayType {
        BuyingPower, // Only buying power view
        Both         // Both available estimated and available cash views
    }

    enum class DisplayMode {
        Normal,       // Show account data when available
        AccountError  // Hide account-related views
    }

    /**
     * Java code can assign this field directly, which bypasses the visibility change made by
     * setDisplayMode.
     */
    @JvmField
    var displayMode: DisplayMode = DisplayMode.Normal

    val buyingPowerValueView: TextView? = contentView.findViewById(R.id.buyingPowerValueTextView)
    val buyingPowerLabelView: TextView? = contentView.findViewById(R.id.buyingPowerLabelTextView)
    val availableCashView: TextView? = contentView.findViewById(R.id.tvAvailableCash)
    val availableCashLabelView: TextView? = contentView.findViewById(R.id.tvAvailableCashLabel)

    // Store initial visibility to restore when leaving AccountError mode
    val visibilityByView: Map<View, Boolean> = buildMap {
        // The map is filled once, at construction, and holds only the views that were found.
        // Visibility changed elsewhere later is not captured and is overwritten on the next mode
        // change.
        buyingPowerValueView?.let { put(it, it.isVisible) }
        buyingPowerLabelView?.let { put(it, it.isVisible) }
        availableCashView?.let { put(it, it.isVisible) }
        availableCashLabelView?.let { put(it, it.isVisible) }
    }

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode

        // Restore visibility based on mode - when AccountError, hide all; otherwise restore original
        val isAccountError = mode == DisplayMode.AccountError
        // For a view that started visible: Normal gives true and AccountError gives false. A view
        // that started hidden stays hidden in both modes.
        visibilityByView.forEach { it.key.isVisible = !isAccountError && it.value }
    }

    fun postAccountUpdate(buyingPowerDisplay: BuyingPowerDisplay?) {
        // Don't update anything if we're in account error mode
        if (displayMode == DisplayMode.AccountError) {
            return
        }

        // The update is deferred, so the views change only when the posted block runs, not during
        // this call.
        BaseTwsPlatform.post {
            applyAccountData(buyingPowerDisplay, this)
        }
    }
}
