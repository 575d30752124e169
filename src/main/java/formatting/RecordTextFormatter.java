package formatting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * A contract's text for list rows: the primary part (symbol or summary) in bold, then its
 * secondary part (exchange, label) smaller and in the theme's secondary text colour.
 */
public class RecordTextFormatter {
    private static final float SECONDARY_SIZE = 0.85f;

    private final int secondaryColor;

    public RecordTextFormatter(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            secondaryColor = a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }

    public CharSequence format(CharSequence primary, CharSequence secondary) {
        return format(primary, secondary, true);
    }

    /**
     * With showSecondary false only the primary part is given.
     */
    public CharSequence format(CharSequence primary, CharSequence secondary, boolean showSecondary) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(primary)) {
            sb.append(primary);
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (showSecondary && !TextUtils.isEmpty(secondary)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int start = sb.length();
            sb.append(secondary);
            sb.setSpan(new RelativeSizeSpan(SECONDARY_SIZE), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(secondaryColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * The touchpoint of an order condition cell: the contract, with its label beside it.
     */
    public CharSequence formatConditionsCellTouchpoints(CharSequence record, CharSequence label) {
        return format(record, label, true);
    }
}
