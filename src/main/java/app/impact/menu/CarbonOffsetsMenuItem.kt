package app.impact.menu

import atws.activity.navmenu.NavMenuItem
import carbon.CarbonOffsetsModel

class CarbonOffsetsMenuItem(holder: MenuItemBasicHolder) : BasicMenuItem(holder, NavMenuItem.Type.CARBON_OFFSETS) {
    var offsetsData: CarbonOffsetsModel.OffsetAmount? = null

    /**
     * True when there is no data, no amount, or the amount is NaN.
     */
    val hasNoValue: Boolean
        get() {
            return offsetsData?.amount?.isNaN() ?: true
    }
}
