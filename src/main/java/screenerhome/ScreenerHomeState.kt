package screenerhome

import atws.activity.screenersv2.IScreenerPagerItem

/**
 * State of the screener home: its tabs (null until the metadata is loaded), and two one-shot
 * events, the tab to switch to and the name of a screener that was just saved. The events are
 * cleared in place once the screen handled them.
 */
data class ScreenerHomeState(
    val tabs: List<IScreenerPagerItem>?,
    var selectedTabIndex: SelectedTabIndex?,
    var tabName: SelectedTabName?
) {
    fun pagerItems(): List<IScreenerPagerItem>? = tabs

    fun selectedCategory(): SelectedTabIndex? = selectedTabIndex

    fun savedScreener(): SelectedTabName? = tabName

    fun resetCriteria(newValue: SelectedTabIndex?) {
        selectedTabIndex = newValue
    }

    fun resetResults(newValue: SelectedTabName?) {
        tabName = newValue
    }
}
