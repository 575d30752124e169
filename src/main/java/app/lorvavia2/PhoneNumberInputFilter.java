/*
 * An InputFilter the text field calls on each insertion; it drops the disallowed characters from
 * the inserted range only.
 */
package app.lorvavia2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a phone number through: digits, spaces and + - ( ).
 */
public class PhoneNumberInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= '0' && c <= '9') || c == ' ' || c == '+' || c == '-' || c == '(' || c == ')') {
                kept.append(c);
            }
        }
        // Null keeps the insertion as typed; for "+1 (555)x" the x is dropped and "+1 (555)" is
        // inserted instead.
        return kept.length() == end - start ? null : kept;
    }
}
