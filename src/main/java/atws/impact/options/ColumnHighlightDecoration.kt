/*
 * Overlays a labelled marker on the table after the normal dividers are drawn, at the lower edge
 * of the row chosen through setHighlight. The marker is a filled box anchored to the start edge
 * and sized to the label, plus a triangular flag pointing inward, with the label drawn on top.
 * Nothing is drawn unless the index and text are both set, the layout manager is a
 * FixedColumnTableLayoutManager, and the row is among the visible rows. In right-to-left layouts,
 * the box is anchored to the right edge and the flag points left.
 */
package atws.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.util.BaseUIUtil
import resources.ResourceUtils

class ColumnHighlightDecoration(context: Context) : DividerItemDecoration2(context) {

	@ColorInt
	val bgColor: Int = BaseUIUtil.getThemeColor(context, R.attr.impact_inverse)

	@ColorInt
	val textColor: Int = BaseUIUtil.getThemeColor(context, R.attr.impact_fg_inverse)

	val padding: Float = ResourceUtils.getDimension(R.dimen.impact_xs).toFloat()

	/**
	 * The paint and path are reused on every frame. The path is reset before each draw, and the
	 * paint color is switched between background and text.
	 */
	val paint = Paint()
	val path = Path()

	var highlightIndex: Int? = null
	var highlightText: String? = null

	init {

		paint.apply {
			textSize = ResourceUtils.getDimension(R.dimen.impact_paragraph_label_text_size).toFloat()
		}

		path.apply {
			fillType = Path.FillType.EVEN_ODD
		}
	}

	/**
	 * Passing a null index or null text turns the marker off on the next draw.
	 */
	fun setHighlight(index: Int?, text: String?) {
		this.highlightIndex = index
		this.highlightText = text
	}

	override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		super.onDrawOver(c, parent, state)

		highlightIndex?.let { priceRowIndex ->
			(parent.layoutManager as? FixedColumnTableLayoutManager)?.let { layoutManager ->

				val firstVisibleRow = layoutManager.firstVisibleRow
				val lastVisibleRow = layoutManager.lastVisibleRow
				if (firstVisibleRow <= priceRowIndex && priceRowIndex <= lastVisibleRow) {
					highlightText?.let { label ->
						val child: View? = parent.getChildAt(priceRowIndex - firstVisibleRow)
						child?.let {

							val layoutParams = child.layoutParams as RecyclerView.LayoutParams

							val labelWidth = paint.measureText(label)
							val textSize = paint.textSize
							// child divider is always below the child
							val top =
								child.bottom.toFloat() + layoutParams.bottomMargin + divider.intrinsicHeight - textSize / 2 - padding
							// The box is centred on the divider's lower edge. For example, with
							// child bottom 200, margin 0, divider 2, text size 20 and padding 4,
							// top is 188 and bottom is 216, so the centre sits at 202.
							val bottom = top + textSize + 2 * padding
							// In left-to-right layouts, right is 0 and left is the box's far end
							// at labelWidth plus twice the padding. drawRect receives them in that
							// order. In right-to-left layouts, the values mirror from the parent's
							// width.
							val left: Float = if (BaseUIUtil.isRtlLayout()) parent.width.toFloat() else padding * 2 + labelWidth
							val right: Float =
								if (BaseUIUtil.isRtlLayout()) parent.width - (padding * 2 + labelWidth) else 0.0f

							paint.color = bgColor
							c.drawRect(right, top, left, bottom, paint)

							path.apply {
								reset()
								// draw flag on the side
								val flagX = if (BaseUIUtil.isRtlLayout()) right else left
								// The flag tip extends 25 canvas units beyond the box edge, using
								// the background color still set on the paint.
								val rtlOffset = if (BaseUIUtil.isRtlLayout()) -25 else 25
								moveTo(flagX, top)
								lineTo(flagX + rtlOffset, top + textSize / 2 + padding)
								lineTo(flagX, bottom)
								lineTo(flagX, top)
								close()
							}
							c.drawPath(path, paint)

							// draw text
							paint.color = textColor
							// The text baseline sits 1.5 paddings above the box bottom, and the
							// text starts one padding in from the start edge.
							c.drawText(
								label,
								if (BaseUIUtil.isRtlLayout()) parent.width - labelWidth - padding else padding,
								bottom - padding * 1.5f,
								paint
							)
						}
					}
				}
			}
		}
	}
}
