/*
 * Bundles a set of account data keys with a DataProcessor and a settled-cash flag that defaults to
 * false.
 */
package orders

data class AccountRelatedDataListener(
    val keys: Set<String>,
    val processor: DataProcessor,
    val sendSettledCash: Boolean = false
)
