package atws.shared.ui.recyclertable.celladapter

import app.resources.DimenRes
import resources.StringResources

/**
 * There is one rank column, with the fixed id "rank_column", no header and a width from resources.
 */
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

    override val type: IColumnData.Type get() {
        return IColumnData.Type.RANK
    }

    override val name: String get() {
        return columnId
    }

    override val index: Int get() {
        return columnWidthPx
    }
}
