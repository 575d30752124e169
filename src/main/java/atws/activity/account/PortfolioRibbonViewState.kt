/*
 * Holds the ribbon's element lists and drop-down flag; its var fields, including three nullable
 * event slots, can be reassigned after construction.
 */
package atws.activity.account

data class PortfolioRibbonViewState(
    val isDropDownListOpened: Boolean,
    val portraitDropDownList: List<IRibbonElement>,
    val staticPortraitElementMap: Map<String, IRibbonElement>,
    val landScapeTabletList: List<IRibbonElement>,
    var isPortraitAndNotTablet: Boolean,
    var toggleDropDownEvent: ToggleDropDownEvent?,
    var ribbonVisibilityChangedEvent: ClearPendingDialogAction?,
    var ribbonElementsReorderedEvent: AccountHelper?,
)
