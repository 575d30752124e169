/*
 * A table column whose cells show an OCA group row as a coloured tag. createCell wraps each cell
 * view in a TagViewHolder. Its bindData casts the item to the group row. bindRow then writes the
 * row's leg symbols, joined with commas, and tints the tag background with the colour for the
 * row's group id.
 */
package atws.shared.ui.table

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import jaltavio.JaltaVioOCAGroupRow
import app.model.ColumnItem
import app.activity.base.OrderDisplayUtils
import app.resources.DimenRes
import app.resources.ViewIds
import resources.StringResources

class TagCellAdapter : TableColumn(CELL_ID, 3, -1, *arrayOf("")) {

    companion object {
        const val CELL_ID = 100
    }

    class TagViewHolder(view: View) : ColumnRenderer(view) {
        val textView = view.requireViewById<TextView>(ViewIds.tag_text)
        /**
         * The rounded-top shape is built once for each holder, with square bottom corners.
         * Rebinding only changes its tint, so a recycled holder keeps the same drawable.
         */
        val backgroundView = view.requireViewById<View>(ViewIds.tag_background).also {
            val cornerRadiusRes = DimenRes.tag_corner_radius
            it.background = MaterialShapeDrawable(
                ShapeAppearanceModel().toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, StringResources.getDimension(cornerRadiusRes).toFloat())
                    .setTopRightCorner(CornerFamily.ROUNDED, StringResources.getDimension(cornerRadiusRes).toFloat()).build()
            )
        }

        fun bindRow(row: JaltaVioOCAGroupRow) {
            // An empty symbol list leaves the tag with empty text.
            textView.text = row.ocaLegSymbolList.joinToString(", ")
            // Setting a tint rather than a new background keeps the rounded shape. Rows with the
            // same ocaGroupId therefore get the same colour.
            backgroundView.backgroundTintList = ColorStateList.valueOf(
               OrderDisplayUtils.getOcaGroupColor(row.ocaGroupId, backgroundView.context)
            )
        }

        override fun bindData(item: ColumnItem) {
            // Any item that is not a JaltaVioOCAGroupRow throws ClassCastException here.
            bindRow(item as JaltaVioOCAGroupRow)
        }
    }

    override fun createCell(view: View): TagViewHolder {
        return TagViewHolder(view)
    }
}
