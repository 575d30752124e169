/*
 * An InputFilter the text field calls on each insertion; it removes the disallowed characters from
 * the inserted range and never touches the text already in dest.
 */
package app.lorvavia2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a user name through: ASCII letters, digits and . _ - @.
 */
public class AsciiUsernameFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '@') {
                kept.append(c);
            }
        }
        // Null tells the field to keep the insertion as typed; otherwise the kept characters
        // replace it, e.g. "ab#c" (4 chars) keeps 3 and becomes "abc".
        return kept.length() == end - start ? null : kept;
    }
}
