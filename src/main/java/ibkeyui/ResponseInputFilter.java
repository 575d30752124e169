package ibkeyui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a second-factor response through: ASCII letters and digits, letters
 * made upper case.
 */
public class ResponseInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
                kept.append(c);
            } else if (c >= 'a' && c <= 'z') {
                kept.append(Character.toUpperCase(c));
                changed = true;
            } else {
                changed = true;
            }
        }
        return changed ? kept : null;
    }
}
