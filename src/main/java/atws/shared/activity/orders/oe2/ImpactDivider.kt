/*
 * A plain view whose background is a solid color taken from the current theme.
 */
package atws.shared.activity.orders.oe2

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import atws.shared.util.BaseUIUtil
import app.resources.ColorIds

class ImpactDivider(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        applyBackgroundColor()
    }

    /**
     * It runs once from init and can be called again to read the theme color anew.
     */
    fun applyBackgroundColor() {
        background = ColorDrawable(BaseUIUtil.getThemeColor(context, ColorIds.impactDivider))
    }
}
