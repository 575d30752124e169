/*
 * Column model for placeholder columns: the factory gives each one the caller's id, no header text
 * and the width from the placeholder column dimension resource.
 */
package atws.shared.ui.recyclertable.celladapter

import app.resources.DimenRes
import resources.StringResources

data class PlaceholderColumnData(
    val columnId: String,
    val headerText: String?,
    val columnWidthPx: Int
) : IColumnData {

    companion object PlaceholderColumnDataFactory {
        /**
         * The width is read from resources on every call.
         */
        fun create(id: String): PlaceholderColumnData {
            return PlaceholderColumnData(
                id,
                null,
                StringResources.getDimensionPixelSize(DimenRes.placeholderColumnWidth))
        }
    }

    override fun getType(): IColumnData.Type {
        return IColumnData.Type.PLACEHOLDER
    }

    override fun getName(): String {
        return columnId
    }

    /**
     * The index accessor returns the pixel width.
     */
    override fun getIndex(): Int {
        return columnWidthPx
    }
}
