/*
 * Column model for the rank column: the factory always uses the id "rank_column", no header text
 * and the rank column width resource.
 */
package atws.shared.ui.recyclertable.celladapter

import app.resources.DimenRes
import resources.StringResources

data class RankColumnData(
    val columnId: String,
    val headerText: String?,
    val columnWidthPx: Int
) : IColumnData {

    companion object RankColumnDataFactory {

        fun create(): RankColumnData {

            return RankColumnData(
                "rank_column",
                null,
                StringResources.getDimensionPixelSize(DimenRes.rankColumnWidth))
        }
    }

    override fun getType(): IColumnData.Type {
        return IColumnData.Type.RANK
    }

    override fun getName(): String {
        return columnId
    }

    /**
     * As in the other column types, the index accessor returns the pixel width.
     */
    override fun getIndex(): Int {
        return columnWidthPx
    }
}
