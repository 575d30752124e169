package utils

import android.text.InputFilter
import android.text.Spanned

abstract class ValidatingInputFilter : InputFilter {
    protected abstract fun isValid(candidate: String): Boolean

    protected fun replacement(
        candidate: String,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence = if (dend > dstart) {
        // An invalid edit is refused. If it replaces a span of the text, the replaced span is
        // returned unchanged; otherwise "" drops the insertion.
        dest.subSequence(dstart, dend)
    } else ""

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Builds the full text as it would be after the edit, so isValid judges the whole result.
        val candidate = StringBuilder(dest)
            .replace(dstart, dend, source.subSequence(start, end).toString())
            .toString()

        // Null accepts the edit as typed.
        if (isValid(candidate)) return null
        return replacement(candidate, dest, dstart, dend)
    }
}
