package utils;

import android.text.TextUtils;

public abstract class SpannableUtils {
    /**
     * The parts one after the other, keeping their spans.
     */
    public static CharSequence concat(CharSequence... parts) {
        return TextUtils.concat(parts);
    }
}
