/*
 * Replaces digits with X, except in the last two characters, by handing maskCharAt to
 * AppState.mapChars.
 */
package atws.shared.util;

import timing.AppState;

public abstract class DigitMasker {
    public static String maskCharAt(String str, Integer idx){
        if (idx>=str.length()) {
            return null;
        }
        // For "12345", indexes 0 to 2 give X, while 3 and 4 keep "4" and "5"; an index past the
        // end gives null.
        return Character.isDigit(str.charAt(idx)) && idx<str.length()-2 ? "X" : str.substring(idx, idx + 1);
    }

    public static String maskDigits(String str) {
        return AppState.mapChars(idx-> maskCharAt(str, idx));
    }
}
