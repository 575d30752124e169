/*
 * Holds account data that arrives in pieces, and lays each new piece over what is already known.
 * merge takes an earlier snapshot and a diff. Map entries are combined, with the diff's keys
 * winning. Each other field takes the diff's value unless that value is null. hasCostImpact then
 * reads one flag out of the combined map.
 */
package orders

import account.AccountAnnotateData

data class AccountRelatedData(
    val accountRelatedDataMap: Map<String, String>?,
    val isCashAccount: Boolean?,
    val annotateData: AccountAnnotateData?,
    val availableCashBalance: String?,
    val isAvailableCashEstimated: Boolean?,
    val requestedAccount: String?,
    val accountBaseCurrency: String?,
    val accountBaseSettledCash: String?
) {
    /** The previewed orders report a cost impact ("true" under COST_IMPACT_KEY of the map). */
    fun hasCostImpact(): Boolean = accountRelatedDataMap?.get(COST_IMPACT_KEY)?.toBoolean() == true

    companion object Merger {
        /** Key of the cost-impact flag in the data map; chosen here, the stand-in server uses it. */
        const val COST_IMPACT_KEY = "costImpact"


        // Values from the diff take precedence; missing ones fall back to the existing data.
        fun merge(
            existing: AccountRelatedData?,
            diffAccountRelatedData: AccountRelatedData
        ): AccountRelatedData {
            // With no earlier snapshot the diff is returned as it is, so its map may stay null.
            // After a real merge the map is always non-null, even when neither input had one.
            if (existing == null) {
                return diffAccountRelatedData
            }
            // The diff is put in second so its entries replace existing ones. For example,
            // existing {a=1, b=2} and diff {b=3} give {a=1, b=3}.
            val mergedAccountRelatedDataMap = buildMap<String, String> {
                existing.accountRelatedDataMap?.let { putAll(it) }
                diffAccountRelatedData.accountRelatedDataMap?.let { putAll(it) }
            }

            // A null in the diff means "keep the old value", so merge can never clear a field back
            // to null.
            return AccountRelatedData(
                accountRelatedDataMap = mergedAccountRelatedDataMap,
                isCashAccount = diffAccountRelatedData.isCashAccount
                    ?: existing.isCashAccount,
                annotateData = diffAccountRelatedData.annotateData
                    ?: existing.annotateData,
                availableCashBalance = diffAccountRelatedData.availableCashBalance
                    ?: existing.availableCashBalance,
                isAvailableCashEstimated = diffAccountRelatedData.isAvailableCashEstimated
                    ?: existing.isAvailableCashEstimated,
                requestedAccount = diffAccountRelatedData.requestedAccount
                    ?: existing.requestedAccount,
                accountBaseCurrency = diffAccountRelatedData.accountBaseCurrency
                    ?: existing.accountBaseCurrency,
                accountBaseSettledCash = diffAccountRelatedData.accountBaseSettledCash
                    ?: existing.accountBaseSettledCash
            )
        }
    }
}
