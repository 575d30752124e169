package card

import AlvoVik.LorvaViaClient
import app.action.BaseModel

/**
 * Settings of the debit card screens that the key service decides.
 */
object DebitCardConfig {

    /**
     * The card screen offers how much the card can spend: as the last device report said, else
     * [defaultValue].
     */
    fun isEnabled(defaultValue: Boolean): Boolean {
        val platform = BaseModel.getContext()?.accessor ?: return defaultValue
        return LorvaViaClient.isDebitCardSpendingEnabled(platform, defaultValue)
    }

    /**
     * How much a card could spend, and when the key service said so.
     */
    interface SpendingState {
        /**
         * The amount with its currency.
         */
        fun getAmountText(): String?

        /**
         * When the amount was given, in epoch milliseconds.
         */
        fun getTimestamp(): Long
    }
}
