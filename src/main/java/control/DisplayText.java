package control;

/**
 * Texts composed for display.
 */
public abstract class DisplayText {

    /** The parts that have text, joined by a space. */
    public static String compose(String first, String second) {
        boolean hasFirst = first != null && !first.isEmpty();
        boolean hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond) {
            return first + " " + second;
        }
        return hasFirst ? first : (hasSecond ? second : "");
    }
}
