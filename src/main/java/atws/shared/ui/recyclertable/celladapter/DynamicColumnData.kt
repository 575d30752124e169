/*
 * Builds column models for server-described table columns: a descriptor and its first field
 * descriptor become a DynamicColumnData with display rules, a pixel width and a header label. The
 * width is set first, and the header is then fitted to it by switching to a narrower alternative
 * name when needed. The list builder skips columns that have no field descriptors.
 */
package atws.shared.ui.recyclertable.celladapter

import android.text.TextPaint
import atws.shared.sydalio.ColorScheme
import atws.shared.sydalio.WebAppColumn
import atws.shared.util.BaseUIUtil
import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor
import app.resources.DimenRes
import utils.CommonUtils2
import java.util.Locale
import resources.StringResources

data class DynamicColumnData(

    val columnId: String,

    val headerText: String?,

    val columnWidthPx: Int,

    val fixTag: Int,

    val isInstrument: Boolean,

    val uiDisplayRules: UiDisplayRules

) : IColumnData {

    override fun getType(): IColumnData.Type {
        return IColumnData.Type.DYNAMIC
    }

    override fun getName(): String {
        return columnId
    }

    /**
     * Like the other column classes here, the index accessor returns the pixel width.
     */
    override fun getIndex(): Int {
        return columnWidthPx
    }

    /**
     * title, fieldId, isInstrumentColumn and format are read-only aliases of the constructor
     * fields.
     */
    val title: String?
        get() = headerText

    val fieldId: Int
        get() = fixTag

    val isInstrumentColumn: Boolean
        get() = isInstrument

    val format: UiDisplayRules
        get() = uiDisplayRules

    companion object DynamicColumnDataFactory {

        private val DEFAULT_WIDTH = BaseUIUtil.R(120)

        private val fixedWidth = StringResources.getDimensionPixelSize(DimenRes.fixedColumnWidth)

        /**
         * This shared paint uses the header text size, so measured widths match the drawn header.
         */
        private val measurePaint = TextPaint().apply {
              textSize = StringResources.getDimensionPixelSize(DimenRes.columnHeaderTextSize).toFloat()
        }

        fun computeColumnWidth(
              colDescriptor: ColumnDescriptor,
              addExtra: Boolean)
        : Int {
            val minColWidthPercent = WebAppColumn.parseColumnWidth(colDescriptor.columnWidthSetting())
            var width = if (minColWidthPercent == null) {
                DEFAULT_WIDTH + fixedWidth
            } else {
                // Width settings are expressed in thirtieths of the default width
                val enchancedToMax = if (ColorScheme.hasReducedWidth(colDescriptor)) {
                    16
                } else {
                    minColWidthPercent
                }
                // Multiplying before dividing keeps integer precision: with a default width of
                // 120, a setting of 45 gives 180, and the reduced value gives 64.
                DEFAULT_WIDTH * enchancedToMax / 30
            }
            // The ticker allowance is added on top of whichever branch set the width.
            if (addExtra) {
                width += StringResources.getDimensionPixelSize(DimenRes.tickerExtraWidth)
            }
            return width
        }

        fun createColumnData(columnDesc: ColumnDescriptor,
                         fieldDesc: FieldDescriptor): DynamicColumnData {

            val uiDisplayRules = UiDisplayRules.create(columnDesc, fieldDesc)
            // The ticker flag from the display rules decides whether the extra ticker width is
            // added, and the header is fitted to that final width.
            val columnWidth = computeColumnWidth(columnDesc, uiDisplayRules.hasTicker)

            return DynamicColumnData(
                columnDesc.id(),
                fitHeaderText(columnDesc, columnWidth),
                columnWidth,
                fieldDesc.fixTag(),
                ColorScheme.isInstrumentColumn(columnDesc),
                uiDisplayRules)

        }

        fun createColumnDataList(colDescriptorSet: Set<ColumnDescriptor>,
                                onEachColumn: ((FieldDescriptor) -> Unit)?)
        : List<DynamicColumnData>
        = colDescriptorSet.mapNotNull {
                colDesc ->

                val column: DynamicColumnData? = if (colDesc.fieldDescriptors().isEmpty()) {
                    CommonUtils2.logError("No field descriptor for column ${colDesc.id()}")
                    null
                } else {
                    // Only the first field descriptor of a column is used.
                    val fieldDesc = colDesc.fieldDescriptors()[0]
                    // The callback runs before each column is built, and only for columns that
                    // have a field descriptor.
                    onEachColumn?.invoke(fieldDesc)
                    createColumnData(colDesc, fieldDesc)
                }

                column
            }

        fun create(columnDesc: ColumnDescriptor, fieldDesc: FieldDescriptor): DynamicColumnData =
            createColumnData(columnDesc, fieldDesc)

        fun createAll(colDescriptorSet: Set<ColumnDescriptor>, onEachColumn: ((FieldDescriptor) -> Unit)?): List<DynamicColumnData> =
            createColumnDataList(colDescriptorSet, onEachColumn)

        fun fitHeaderText(colDesc: ColumnDescriptor, columnWidth: Int): String {
            // Returns true when the text takes at least 90% of the width; with a width of 100,
            // text of 90 px returns true.
            fun isTextFitting(width: Int, textWidth: Float) = (textWidth / width) >= 0.9

            // Names are uppercased before measuring, so the width reflects the capitalised header.
            val displayName = colDesc.displayName().uppercase(Locale.getDefault())
            var baseDisplayName = displayName
            var baseDisplayNameWidth = measurePaint.measureText(baseDisplayName)

            val alternativeNames = colDesc.alternativeNames()

            if (alternativeNames != null && isTextFitting(columnWidth, baseDisplayNameWidth)) {
                alternativeNames.forEach { name ->
                    if (name.isNullOrBlank()) {
                        return@forEach
                    }

                    val alternativeName = name.uppercase(Locale.getDefault())
                    val alternativeNameWidth = measurePaint.measureText(alternativeName)

                    // A name replaces the current one only if it is narrower. With a width of 100
                    // and a 95 px display name, a 92 px alternative is kept but is still too wide,
                    // and a later 80 px one is returned at once.
                    if (alternativeNameWidth < baseDisplayNameWidth) {
                        baseDisplayNameWidth = alternativeNameWidth
                        baseDisplayName = alternativeName

                        if (!isTextFitting(columnWidth, baseDisplayNameWidth)) {
                            return baseDisplayName
                        }
                    }
                }
            }

            // Reached when no alternative drops below 90%; it returns the narrowest name found, or
            // the display name.
            return baseDisplayName
        }
    }
}
