package utils;

/**
 * Colour handling switches of the item list styles.
 */
public abstract class ColorSettings {
    /**
     * When set, colours parsed from style text get a full alpha, so "#80ff0000" draws opaque red.
     */
    public static volatile boolean forceOpaque;
}
