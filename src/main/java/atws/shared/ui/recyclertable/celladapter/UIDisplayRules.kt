/*
 * Collapses the display rules of a column and of its field into one immutable set of flags, plus
 * the column's gravity, for use when rendering cells. create takes both rule lists together. Each
 * recognised rule switches on exactly one flag, and any other rule is ignored. isPlainText is then
 * derived from five of those flags.
 */
package atws.shared.ui.recyclertable.celladapter

import column.WebAppColumnsDescriptorWrapper
import column.WebAppColumnsDescriptorWrapper.DisplayRules

/**
 * As a data class, equals, hashCode and copy cover all eleven constructor properties, so two
 * instances built from the same rules compare equal.
 */
data class UiDisplayRules(
    val gravity: Int,
    val supportsNegativePosition: Boolean,
    val needsPricePipFormatting: Boolean,
    val renderDifferentMktDataTypes: Boolean,
    val supportHaltedColor: Boolean,
    val isSensitive: Boolean,
    val needsInTheMoneyColoring: Boolean,
    val applyItalicsForBaseConversion: Boolean,
    val isContentHtmlWithColorInfo: Boolean,
    val isImage: Boolean,
    val hasTicker: Boolean
) {

    /** Text shown as it comes: no HTML colouring, ticker, market data mode or price formatting. */
    val isPlainText: Boolean
        get() = !isContentHtmlWithColorInfo && !hasTicker && !renderDifferentMktDataTypes && !needsPricePipFormatting && !isImage

    companion object {

        /**
         * A flag is true if the rule appears in the field's list, the column's list or both. Flags
         * only ever go from false to true, so a repeated rule has no further effect. An empty
         * combined list leaves every flag false. Gravity is taken from the column alone, never
         * from the field.
         */
        fun create(
            columnDescriptor: WebAppColumnsDescriptorWrapper.ColumnDescriptor,
            fieldDescriptor: WebAppColumnsDescriptorWrapper.FieldDescriptor) : UiDisplayRules {
           var supportsNegativePosition = false
           var needsPricePipFormatting = false
           var renderDifferentMktDataTypes = false
           var supportsHaltedColor = false
           var isSensitive = false
           var needsInTheMoneyColoring = false
           var applyItalicsForBaseConversion = false
           var isContentHtmlWithColorInfo = false
           var isImage = false
           var hasTicker = false

            // rules of the field and of the column are combined
            (fieldDescriptor.displayRules() + columnDescriptor.displayRules()).forEach { value ->
                when (value) {
                    DisplayRules.NEG_POS -> supportsNegativePosition = true
                    DisplayRules.PRICE -> needsPricePipFormatting = true
                    DisplayRules.MARKET_DATA_TYPE -> renderDifferentMktDataTypes = true
                    DisplayRules.HALTED -> supportsHaltedColor = true
                    DisplayRules.SENSITIVE -> isSensitive = true
                    DisplayRules.IN_THE_MONEY -> needsInTheMoneyColoring = true
                    DisplayRules.APPLY_ITALICS -> applyItalicsForBaseConversion = true
                    DisplayRules.COLOR_FORMATTED -> isContentHtmlWithColorInfo = true //that means we need to support html tags + colorize the content
                    DisplayRules.IMAGE -> isImage = true
                    DisplayRules.PRICE_TICK -> hasTicker = true
                    else -> {}
                }
            }

            // The arguments are positional and most share the Boolean type, so reordering two of
            // them would still compile but swap their meanings. Example: field rules [PRICE] and
            // column rules [NEG_POS] give needsPricePipFormatting and supportsNegativePosition as
            // true, and isPlainText as false because PRICE is present.
            return UiDisplayRules(
                columnDescriptor.gravity(),
                supportsNegativePosition,
                needsPricePipFormatting,
                renderDifferentMktDataTypes,
                supportsHaltedColor,
                isSensitive,
                needsInTheMoneyColoring,
                applyItalicsForBaseConversion,
                isContentHtmlWithColorInfo,
                isImage,
                hasTicker
            )
        }
    }

}
