/*
 * Builds styled P&L text for contract details from a base text and a tag string. Both public
 * formatters delegate to buildPnLText, which chooses the tag by mode and side and joins it through
 * the mode's formatText. It then colors the result and applies bold or normal weight. The positive
 * style sets only a background color from pnlColor; the reversed style sets pnlColor as the
 * foreground plus a background from the order-type color. Nothing is cached, so each call computes
 * colors from the theme.
 */
package atws.activity.contractdetails

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import atws.app.R
import atws.shared.util.BaseUIUtil

import colors.ColorUtil

object PnLFormatter {
    @JvmStatic
    fun formatPnLText(
            context: Context,
            pLText: String?,
            pLAbsoluteText: String?,
            pLRelativeText: String?,
            pnlMode: ContractDetailsPnLMode,
            colorCode: Int,
            usePositive: Boolean
    ): CharSequence {
        // Always builds the positive style, so the result gets only a background color; the
        // usePositive argument here decides bold weight alone. In RELATIVE mode the tag is
        // pLRelativeText, otherwise pLAbsoluteText.
        return buildPnLText(
                context = context,
                pLText = pLText,
                pLAbsoluteStr = pLRelativeText,
                pLRelativeStr = null,
                pLPositiveStr = pLAbsoluteText,
                pLNegativeStr = null,
                pnlMode = pnlMode,
                usePositive = true,
                colorCode = colorCode,
                useBold = usePositive
        )
    }

    @JvmStatic
    fun pnlColor(colorCode: Int, pnlText: String?, context: Context, usePositive: Boolean): Int {
        // When usePositive is false the color code is ignored and both price-change flags are
        // passed as false.
        return if (usePositive) {
            // color code 5 takes the halted color, the others pick the price-change flags
            when (colorCode) {
                5 ->
                    BaseUIUtil.getThemeColor(context, R.attr.halted_fg)
                else ->
                    BaseUIUtil.getColorForPriceChange(pnlText, colorCode == 6, colorCode == 1, context)
            }
        } else {
            BaseUIUtil.getColorForPriceChange(pnlText, false, false, context)
        }
    }

    @JvmStatic
    fun formatReversedPnLText(
            context: Context,
            pLText: String?,
            pLAbsoluteText: String?,
            pLRelativeText: String?,
            pnlMode: ContractDetailsPnLMode,
            colorCode: Int,
            usePositive: Boolean,
    ): CharSequence {
        // Builds the reversed style with foreground and background colors. The tag follows the
        // same rule as formatPnLText: relative text in RELATIVE mode, absolute text otherwise.
        return buildPnLText(
                context = context,
                pLText = pLText,
                pLAbsoluteStr = null,
                pLRelativeStr = pLRelativeText,
                pLPositiveStr = null,
                pLNegativeStr = pLAbsoluteText,
                pnlMode = pnlMode,
                usePositive = false,
                colorCode = colorCode,
                useBold = usePositive
        )
    }

    fun withBackgroundColor(
        message: CharSequence,
        text: String?,
        colorCode: Int,
        context: Context,
    ): SpannableString {
        // The span covers the whole text, and INCLUSIVE_EXCLUSIVE lets text inserted at the start
        // take the same background.
        val result = SpannableString(message)
        result.setSpan(
            BackgroundColorSpan(pnlColor(colorCode, text, context, true)),
            0,
            result.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return result
    }

    fun withForegroundAndBackground(
            message: CharSequence,
            value: String?,
            colorCode: Int,
            context: Context,
    ): SpannableString {
        val result = SpannableString(message)
        // The foreground always uses the positive branch of pnlColor, so the color code still
        // applies here.
        val colorPositive: Int = pnlColor(colorCode, value, context, true)
        result.setSpan(
                ForegroundColorSpan(colorPositive),
                0,
                result.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        run {
            val transparentBlack = ColorUtil.getColor(R.color.transparent_black)
            // The background color comes from the order-type color for this code, with transparent
            // black passed in alongside it.
            val colorNegative = BaseUIUtil.getColorForOrderType(colorCode, transparentBlack, true, context)
            result.setSpan(
                    BackgroundColorSpan(colorNegative),
                    0,
                    result.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return result
    }

    fun buildPnLText(
            context: Context,
            pLText: String?,
            pLAbsoluteStr: String?,
            pLRelativeStr: String?,
            pLPositiveStr: String?,
            pLNegativeStr: String?,
            pnlMode: ContractDetailsPnLMode,
            usePositive: Boolean,
            colorCode: Int,
            useBold: Boolean
    ): CharSequence {
        var pnlTag: String?
        if (pnlMode === ContractDetailsPnLMode.RELATIVE) {
            pnlTag = if (usePositive) pLAbsoluteStr else pLRelativeStr
        } else if (usePositive) {
            pnlTag = pLPositiveStr
        } else {
            pnlTag = pLNegativeStr
        }
        // A missing tag becomes an empty string, so formatText and the color lookup never receive
        // null.
        val pnlTagText = (pnlTag ?: "")
        val message = pnlMode.formatText(pLText, pnlTagText)
        val result = (if (usePositive) {
            withBackgroundColor(message, pnlTagText, colorCode, context)
        } else {
            withForegroundAndBackground(message, pnlTagText, colorCode, context)
        })
        // The style span is added last, on top of the color spans, and covers the full text.
        result.setSpan(
                StyleSpan(if (useBold) Typeface.BOLD else Typeface.NORMAL), 0, result.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return result
    }

}
