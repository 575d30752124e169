/*
 * Tints the color-rank layer of a cell's layered background with an AlertEvent's theme color and
 * alpha, and hides the layer when there is no event.
 */
package app.table

import table.AlertEvent

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View

class CellBackgroundHolder(private val itemView: View) {
    /**
     * The view's background must be a LayerDrawable that contains the color-rank layer; otherwise
     * construction throws.
     */
    private val backgroundDrawable: Drawable = (itemView.background as LayerDrawable).findDrawableByLayerId(app.resources.ViewIds.colorRankLayer) ?: throw IllegalArgumentException("Required value was null.")

    fun bind(data: AlertEvent?) {
        data?.let {
            backgroundDrawable.setTint(atws.shared.util.BaseUIUtil.getThemeColor(itemView.context, it.colorAttr()))
            backgroundDrawable.alpha = it.alpha()
        } ?: backgroundDrawable.setAlpha(0)
    }
}
