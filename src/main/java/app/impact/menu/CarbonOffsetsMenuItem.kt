/*
 * A carbon-offsets leaf whose hasNoValue is true while the offset data or its amount is null or
 * NaN.
 */
package app.impact.menu

import atws.activity.navmenu.NavMenuItem
import carbon.offsets.OffsetAmount

class CarbonOffsetsMenuItem(holder: MenuItemBasicHolder) : BasicMenuItem(holder, NavMenuItem.Type.CARBON_OFFSETS) {
    var offsetsData: OffsetAmount? = null

    val hasNoValue: Boolean
        get() {
            return offsetsData?.amount?.isNaN() ?: true
    }
}
