/*
 * A text selection bar for a wheel. It fades its top and bottom edges over 35 dp, and it gives the
 * base bar its own text view id and a text color taken from resources.
 */
package app.orders.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import app.resources.DimenRes
import app.resources.ResourceIds
import atws.shared.ui.component.TextSelectionBar
import atws.shared.util.BaseUIUtil
import resources.ResourceUtils

@Suppress("ViewConstructor")
@SuppressLint("ViewConstructor")
class WheelSelector(container: ViewGroup, wheelItemClickListener: View.OnClickListener, selectedItem: String) : TextSelectionBar(container, wheelItemClickListener, selectedItem) {
    init {
        isVerticalFadingEdgeEnabled = true
        fadingEdgeLength = BaseUIUtil.dpToPx(35)
    }

    override fun getTextViewId(): Int {
        return ResourceIds.wheelText
    }

    override fun getTextColor(): Int? {
        return ResourceUtils.getColor(DimenRes.wheelTextColor)
    }
}
