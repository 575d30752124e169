/*
 * Builds localized title and description text for a recurring investment, using share-count
 * wording or cash-amount wording depending on the purchase method, and sets a toggle icon on a
 * view. Cash amounts are formatted with the currency symbol under a decimal price rule. Any other
 * purchase method produces empty text.
 */
package utils

import android.text.SpannableStringBuilder
import android.widget.ImageView
import app.resources.ResourceIds
import app.resources.StringIds
import atws.shared.activity.orders.OrderUtils
import atws.shared.recurringinvestment.RecurringInvFrequency
import atws.shared.recurringinvestment.RecurringInvPurchaseMethod
import atws.shared.recurringinvestment.RecurringInvestment
import control.PriceRule
import localization.Localizer

object RecurringInvText {

    @JvmStatic
    fun buildRecInvTitle(recInv: RecurringInvestment, symbolExchange: CharSequence): CharSequence? {
        var sequence: CharSequence = ""
        // Purchase methods other than SHARES and CASH leave the title as an empty string.
        when (recInv.purchaseMethod) {
            RecurringInvPurchaseMethod.SHARES -> {
                sequence = Localizer.getString(StringIds.recurringInvSharesTitle, recInv.amount, symbolExchange)
            }
            RecurringInvPurchaseMethod.CASH -> {
                val amount = OrderUtils.formatPriceWithSymbol(recInv.amount, PriceRule.newDecimalRule(), recInv.currency, true)
                sequence = Localizer.getString(StringIds.recurringInvCashTitle, amount, symbolExchange)
            }
            else -> {}
        }
        // Formatting produces plain text, so any spans on the symbol text are lost. The first
        // match of the symbol's plain text is therefore replaced with the styled original. If
        // there is no match, the title stays unstyled.
        if (symbolExchange is SpannableStringBuilder) {
            sequence = SpannableStringBuilder(sequence)
                    .also {
                        symbolExchange.run {
                            val idx = sequence.indexOf(symbolExchange.toString())
                            if (idx >= 0) it.replace(idx, idx + symbolExchange.length, symbolExchange)
                        }
                    }
        }
        return sequence
    }

    /**
     * A null frequency gives an empty string, so the description never receives null.
     */
    @JvmStatic
    fun frequencyDisplayName(frequency: RecurringInvFrequency?) = frequency?.displayName() ?: ""

    @JvmStatic
    fun buildRecInvDescription(recInv: RecurringInvestment): String {
        val frequency = frequencyDisplayName(recInv.frequency)
        return when (recInv.purchaseMethod) {
            RecurringInvPurchaseMethod.SHARES -> {
                Localizer.getString(StringIds.recurringInvSharesDescription, recInv.amount, frequency)
            }
            RecurringInvPurchaseMethod.CASH -> {
                val amount = OrderUtils.formatPriceWithSymbol(recInv.amount, PriceRule.newDecimalRule(), recInv.currency, true)
                Localizer.getString(StringIds.recurringInvCashDescription, amount, frequency)
            }
            else -> ""
        }
    }

    /**
     * A null view is ignored, and the icon is chosen by the flag.
     */
    @JvmStatic
    fun setToggleIcon(toggleIndicator: ImageView?, toggleOnOff: Boolean) {
        toggleIndicator?.apply {
            setImageResource(if (toggleOnOff) ResourceIds.toggleOnIcon else ResourceIds.toggleOffIcon)
        }
    }
}
