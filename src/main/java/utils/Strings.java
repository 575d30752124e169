package utils;

/**
 * The parts of a text one after the other: concat("a", ";", 1) gives "a;1".
 */
public abstract class Strings {
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
