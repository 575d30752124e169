package locationselector

import atws.activity.screenersv2.location.ScreenerLocationItem

/**
 * The rows of the location selector, in tree order.
 */
data class ScreenerLocationSelectorState(val items: List<ScreenerLocationItem>) {
    fun withItems(newItems: List<ScreenerLocationItem>): ScreenerLocationSelectorState = copy(items = newItems)
}
