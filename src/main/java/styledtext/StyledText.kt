/*
 * Holds text with style spans and an optional HTML-formatted range, and turns them into an Android
 * spannable. toSpannable first applies each SpanApplier to a builder over the text, then, if an
 * HTMLStyle is set, parses that substring as HTML and swaps the range for the parsed result.
 */
package styledtext

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import utils.replaceRange

internal data class StyledText(
    val text: String? = null,
    val styleList: StyleList = StyleList()
) {

    fun toSpannable(context: Context): SpannableStringBuilder {
        // A null text yields an empty builder.
        return SpannableStringBuilder(text.orEmpty()).apply {
            styleList.spanStyles.forEach {
                it.apply(this, context)
            }
            styleList.htmlStyle?.let { htmlStyle ->
                val htmlSpanned = Html.fromHtml(subSequence(htmlStyle.start, htmlStyle.end).toString(), htmlStyle.htmlParseFlags)
                // This return leaves toSpannable with replaceRange's result instead of the apply
                // block's builder.
                return this@apply.replaceRange(htmlStyle.start, htmlStyle.end, htmlSpanned!!)
            }
        }
    }


    data class ResolvableTypeFaceStyle(val start: Int, val end: Int, val style: Int) : SpanApplier {

        override fun apply(spannableStringBuilder: SpannableStringBuilder, context: Context) {
            // Exclusive-exclusive flags keep text inserted at either edge out of the span.
            spannableStringBuilder.setSpan(StyleSpan(style), start, end, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    data class HTMLStyle(val start: Int, val end: Int, val htmlParseFlags: Int)

    interface SpanApplier {

        fun apply(spannableStringBuilder: SpannableStringBuilder, context: Context)
    }

    data class StyleList(
        val spanStyles: List<SpanApplier> = emptyList(),
        val htmlStyle: HTMLStyle? = null
    )
}
