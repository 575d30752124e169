/*
 * Holds one account's summary values for a navigation-menu leaf that has no children. applyField
 * fills the item one field at a time, for the contracts listed in conidExes. Text fields are
 * stored as received. Amounts go through parseAmount, and the update timestamp is formatted
 * through parseDateTime. The companion flag negateValues is shared by every instance and changes
 * how the unrealized P&L and the display value are written, so it should be set before updates
 * arrive.
 */
package app.impact.menu

import account.AccountAnnotateData
import account.AccountSummaryFields
import atws.activity.navmenu.NavMenuItem
import app.contracts.ComboContract
import utils.CommonUtils2
import utils.DateUtils2

/**
 * The type defaults to the account-summary kind, and getType returns whatever was passed here.
 */
class AccountSummaryItem @JvmOverloads constructor(private val type: NavMenuItem.Type = NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY) : NavMenuItem {

    var accountId: String? = null
    var currencyCode: String? = null
    var displayValue: String? = null
    var annotationValue: String? = null
    var alternateId: String? = null
    var accountDetails: AccountAnnotateData? = null

    /**
     * NaN means "not received or not parseable", which matches parseAmount's fallback, so callers
     * can test each amount with isNaN.
     */
    var netLiquidationAmount = Double.NaN
    var availableFunds = Double.NaN
    var unrealizedPnl = Double.NaN
    var marginRequirement = Double.NaN
    /**
     * This stays an empty string until a LAST_UPDATED update carries a non-negative timestamp.
     */
    var lastUpdated = ""

    /** The net liquidation as the server shows it. */
    var netLiquidation: String? = null

    /**
     * Invested, cash, cash on hold and buying power are not among the fields this item subscribes
     * to (conidExes), so they stay unset (null, NaN) and the drawer hides their rows and the chart.
     */
    var invested: String? = null
    var investedAmount = Double.NaN
    var cash: String? = null
    var cashAmount = Double.NaN
    var cashOnHold: String? = null
    var cashOnHoldAnnotation: AccountAnnotateData? = null
    var buyingPower: String? = null


    override fun getChildren(): List<NavMenuItem>? {
        return null
    }

    override fun getChildCount(): Int {
        return 0
    }

    override fun getType(): NavMenuItem.Type {
        return type
    }

    /**
     * Every comma is removed before parsing, so "1,234.50" becomes "1234.50" and then 1234.5. Null
     * or empty input returns NaN without logging. Text that still does not parse logs an error and
     * also returns NaN.
     */
    fun parseAmount(data: String?): Double {
        try {
            // Thousands separators are dropped before parsing
            var result = data?.let { s ->
                buildString {
                    s.forEach { c ->
                        if (c != ',') {
                            append(c)
                        }
                    }
                }
            }
            if (result.isNullOrEmpty()) {
                result = null
            }
            return result?.toDouble() ?: Double.NaN
        } catch (e: NumberFormatException) {
            CommonUtils2.logError("Data for AccountSummary could not be parsed to Double. Fallback to NaN.")
        }
        return Double.NaN
    }

    fun parseDateTime(data: String?): String {
        // The Long.MIN_VALUE start value makes null, empty and unparseable input all fail the
        // check below.
        var result = Long.MIN_VALUE
        try {
            if (!data.isNullOrEmpty()) {
                result = data.toLong()
            }
        } catch (e: NumberFormatException) {
            CommonUtils2.logErrorWithCause("Data for AccountSummary could not be parsed to Long. Fallback to MIN_VALUE.", e)
        }

        // Zero and positive values are formatted as a short date-time. Any negative value gives
        // "", for example "-5" or the start value.
        return if (result >= 0) DateUtils2.dateTimeShortFormat(result) else ""
    }

    /**
     * Only the branch whose contract matches changes state, and a contract that matches no branch
     * leaves the item untouched. details is stored only for ANNOTATION updates.
     */
    fun applyField(conidEx: ComboContract, value: String?, actualValue: String?, details: AccountAnnotateData?) {
        if (conidEx == AccountSummaryFields.NET_LIQUIDATION) {
            netLiquidationAmount = parseAmount(actualValue)
            // The server's text and its parsed number are updated together, so netLiquidation and
            // netLiquidationAmount stay in step.
            netLiquidation = actualValue
        }
        else if (conidEx == AccountSummaryFields.ACCOUNT_ID)
            accountId = actualValue
        else if (conidEx == AccountSummaryFields.AVAILABLE_FUNDS)
            availableFunds = parseAmount(actualValue)
        else if (conidEx == AccountSummaryFields.CURRENCY_CODE)
            currencyCode = actualValue
        else if (conidEx == AccountSummaryFields.UNREALIZED_PNL) {
            unrealizedPnl = parseAmount(actualValue)
            // The sign is flipped and the number's own text replaces displayValue, so "1,250.5"
            // becomes -1250.5 and "-1250.5". NaN stays NaN and shows as "NaN".
            if (negateValues) {
                unrealizedPnl *= -1.0
                displayValue = unrealizedPnl.toString()
            }
        } else if (conidEx == AccountSummaryFields.DISPLAY_VALUE) {
            // While negateValues is set, displayValue is written only by the P&L branch above,
            // whatever order the two updates arrive in.
            if (!negateValues) displayValue = actualValue
        } else if (conidEx == AccountSummaryFields.MARGIN_REQUIREMENT)
            marginRequirement = parseAmount(actualValue)
        else if (conidEx == AccountSummaryFields.ALTERNATE_ID)
            alternateId = actualValue
        else if (conidEx == AccountSummaryFields.LAST_UPDATED)
            lastUpdated = parseDateTime(actualValue)
        else if (conidEx == AccountSummaryFields.ANNOTATION) {
            annotationValue = actualValue
            accountDetails = details
        }
    }
    companion object {
        /**
         * This lives in the companion, so one setting applies to every instance. It is read on
         * each applyField call and affects only later updates.
         */
        var negateValues: Boolean = false
        @JvmField val conidExes = arrayOf(AccountSummaryFields.NET_LIQUIDATION, AccountSummaryFields.ACCOUNT_ID, AccountSummaryFields.AVAILABLE_FUNDS, AccountSummaryFields.CURRENCY_CODE, AccountSummaryFields.UNREALIZED_PNL, AccountSummaryFields.DISPLAY_VALUE, AccountSummaryFields.ANNOTATION, AccountSummaryFields.MARGIN_REQUIREMENT, AccountSummaryFields.ALTERNATE_ID, AccountSummaryFields.LAST_UPDATED, AccountSummaryFields.ADDITIONAL_FIELD)
    }

}
