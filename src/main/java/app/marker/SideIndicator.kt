/*
 * Wraps a view that holds a side icon. setSide tints the icon with the theme color that the side's
 * attribute resolves to in the view's context, and setVisible shows or hides the whole view.
 */
package app.marker

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import app.resources.ViewIds
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil

internal class SideIndicator(val view: View) {

    private val sideIcon: ImageView = view.requireViewById(ViewIds.side_icon)

    fun setSide(side: AEventSide) {
        sideIcon.imageTintList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(view.context, side.colorSideAttr))
    }

    fun setVisible(visible: Boolean) {
        view.isVisible = visible
    }
}
