/*
 * Position fields kept as strings plus an event side, where null means not reported; merge lays a
 * partial update over earlier state.
 */
package orders

import atws.shared.control.AEventSide

data class PositionDataHolder(
    val position: String?,
    val marketValue: String?,
    val account: String?,
    val averagePrice: String?,
    val eventSide: AEventSide?
) {
    companion object {
        fun empty() = PositionDataHolder(
            position = null,
            marketValue = null,
            account = null,
            averagePrice = null,
            eventSide = null
        )

        /**
         * Field by field, diff wins unless it is null. Example: original position "10" and diff
         * with null position and marketValue "500" gives position "10", marketValue "500". A field
         * cannot go back to null here; callers start over from empty().
         */
        fun merge(original: PositionDataHolder, diff: PositionDataHolder): PositionDataHolder {
            return PositionDataHolder(
                diff.position ?: original.position,
                diff.marketValue ?: original.marketValue,
                diff.account ?: original.account,
                diff.averagePrice ?: original.averagePrice,
                diff.eventSide ?: original.eventSide
            )
        }
    }
}
