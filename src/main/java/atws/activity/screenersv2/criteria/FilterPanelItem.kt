/*
 * Holds the editing state of one screener filter panel: its criterion definition, a histogram
 * snapshot and a low/high value range. fromValues builds a new panel from a key-to-string map by
 * parsing the bounds through ScreenerCriteriaSelectorLogic. toFilterValueMap turns the range back
 * into such a map with formatValue. shouldShowValue gates that output, so in an error state only
 * the bounds still allowed to show are written.
 */
package atws.activity.screenersv2.criteria

import app.webdata.ChartDataResponse
import selvetro.Filter
import java.util.UUID

data class FilterPanelItem(
    override val id: String,
    val filterId: String,
    val filterDefinition: Filter.Criterion,
    val histogramSnapshot: ChartDataResponse?,
    val isHistogramSnapshotUpToDate: Boolean,
    val value: ValueRange?,
    val allowShowingFromValueInErrorState: Boolean,
    val allowShowingToValueInErrorState: Boolean,
    val isError: Boolean,
    val histogramSnapshotId: String // An arbitrary ID
) : IScreenerCriteriaItem {

    /**
     * An infinite bound marks an open side, and toFilterValueMap writes no key for it.
     */
    data class ValueRange(val low: Float, val high: Float)

    override val itemType: IScreenerCriteriaItem.ItemType
        get() = IScreenerCriteriaItem.ItemType.FILTER_PANEL

    companion object {
        /**
         * A null map, or values that fail to parse, give a null value; the panel starts with no
         * snapshot, no error and fresh random ids.
         */
        fun fromValues(values: Map<String, String>?, filterDefinition: Filter.Criterion): FilterPanelItem {
            val (lowValue: Float?, highValue: Float?) = if (values != null) {
                val lowValue = ScreenerCriteriaSelectorLogic.parseValue(
                    filterDefinition,
                    values[filterDefinition.key]
                )
                // The high bound is read only for RANGE criteria that have a key2. Otherwise
                // the high bound stays +Inf.
                val highValue = if (filterDefinition.type == Filter.Type.RANGE) {
                    val highKey = filterDefinition.key2
                    if (highKey != null) {
                        ScreenerCriteriaSelectorLogic.parseValue(filterDefinition, values[highKey])
                    } else null
                } else null
                Pair(lowValue, highValue)
            } else Pair(null, null)

            // A bound that is absent or fails to parse becomes infinity. For example, only a high
            // value of 10 gives ValueRange(-Inf, 10). The value is null only when neither side parsed.
            val value = if (lowValue != null || highValue != null) ValueRange(
                lowValue ?: Float.NEGATIVE_INFINITY,
                highValue ?: Float.POSITIVE_INFINITY
            ) else null

            // Both show-in-error flags start true only when at least one bound parsed.
            return FilterPanelItem(
                id = UUID.randomUUID().toString(),
                filterId = filterDefinition.id(),
                filterDefinition = filterDefinition,
                histogramSnapshot = null,
                isHistogramSnapshotUpToDate = false,
                value = value,
                allowShowingFromValueInErrorState = value != null,
                allowShowingToValueInErrorState = value != null,
                isError = false,
                histogramSnapshotId = UUID.randomUUID().toString()
            )
        }
    }

    /**
     * For example, ValueRange(5, +Inf) on a RANGE criterion yields only key mapped to the
     * formatted 5; key2 is left out because high is infinite.
     */
    fun toFilterValueMap(): Map<String, String> {
        if (!shouldShowValue()) return emptyMap()

        val criterionToValue = mutableMapOf<String, String>()
        value?.also {
            // The low bound is written unless the panel is in error and may not show the from
            // value.
            if ((!isError || allowShowingFromValueInErrorState) && !it.low.isInfinite()) {
                criterionToValue[filterDefinition.key] =
                    ScreenerCriteriaSelectorLogic.formatValue(filterDefinition, it.low)
            }
            // The high bound goes under key2, only for RANGE criteria that have one, and is
            // likewise held back in error unless allowed.
            if (filterDefinition.type == Filter.Type.RANGE && !(isError && !allowShowingToValueInErrorState) && !it.high.isInfinite()) {
                filterDefinition.key2?.also { key2 ->
                    criterionToValue[key2] =
                        ScreenerCriteriaSelectorLogic.formatValue(filterDefinition, it.high)
                }
            }
        }
        return criterionToValue
    }

    /**
     * With no error this is true whenever a value exists; in error it is true if at least one side
     * may still show, and a non-RANGE criterion ignores the to flag.
     */
    fun shouldShowValue(): Boolean {
        return when {
            value == null -> false
            !isError -> true
            else -> {
                allowShowingFromValueInErrorState || (
                        filterDefinition.type == Filter.Type.RANGE && allowShowingToValueInErrorState
                        )
            }
        }
    }
}
