package utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

public abstract class SymbolFormatter {
    /**
     * The text with the first occurrence of the symbol in bold; the plain text when the symbol is
     * empty or absent.
     */
    public static CharSequence highlight(String symbol, String text) {
        if (text == null) {
            return "";
        }
        SpannableString result = new SpannableString(text);
        if (symbol != null && !symbol.isEmpty()) {
            int start = text.indexOf(symbol);
            if (start >= 0) {
                result.setSpan(new StyleSpan(Typeface.BOLD), start, start + symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
