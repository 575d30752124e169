package atws.shared.ui.tooltip;

/**
 * Makes filler text of a given length, used to try tooltips with long messages.
 */
public class TextGenerator {

    /**
     * The word repeated until the text is length characters long: ("ab ", 5) gives "ab ab".
     */
    public static String generate(String word, int length) {
        if (word == null || word.isEmpty() || length <= 0) {
            return "";
        }
        StringBuilder text = new StringBuilder(length + word.length());
        while (text.length() < length) {
            text.append(word);
        }
        text.setLength(length);
        return text.toString();
    }
}
