/*
 * Packs, unpacks and adjusts colours held as int values. The alphaEnabled flag, read once from
 * AppFacade.enabled, decides whether packed colours carry an opaque top byte and whether the
 * constructor reads alpha. The static constants are computed at class load in declaration order,
 * so aliases such as DEFAULT must follow the constants they refer to. Instances hold separate
 * channels and are used for lightening; initialize() sets sharedInstance.
 */
package ui.color;

import utils.AppFacade;

public class Color2 {
    public static final boolean alphaEnabled = AppFacade.enabled;

    public static final int TRANSPARENT         = argbOf(0x0, 0x0, 0x0, 0x0);
    public static final int WHITE               = rgbOf(0xFF, 0xFF, 0xFF);
    public static final int BLUE                = rgbOf(0x0, 0x0, 0xFF);
    public static final int BLACK               = alphaEnabled ? withAlpha(0xFF, 0x00) : 0x000000;
    public static final int GRAY                = alphaEnabled ? withAlpha(0xFF, 0x808080) : 0x808080;
    public static final int LIGHT_GRAY          = rgbOf(0xE8, 0xE8, 0xE8);
    public static final int DARK_BLUE           = alphaEnabled ? withAlpha(0xFF, 0x00008B) : 0x00008B;
    public static final int DARK_GRAY           = alphaEnabled ? withAlpha(0xFF, 0x404040) : 0x404040;
    public static final int LIGHT_BLUE          = alphaEnabled ? withAlpha(0xFF, 0x66A6EE) : 0xFF66A6EE;
    public static final int PALE_BLUE           = alphaEnabled ? withAlpha(0xFF, 0xE1EDFD) : 0xFFE1EDFD;
    public static final int OPAQUE_BLACK        = alphaEnabled ? withAlpha(0xFF, 0x00) : 0xFF000000;
    public static final int CHARCOAL            = alphaEnabled ? withAlpha(0xFF, 0x313131) : 0xFF313131;
    /** The colour of a partition that comes without one. */
    public static final int DEFAULT             = GRAY;
    /** The colour of a section that comes without one. */
    public static final int SECTION_DEFAULT     = LIGHT_GRAY;

    public static Color2 sharedInstance;

    public int red = 0x00;

    public int green = 0x00;

    public int blue = 0x00;

    public int alpha = 0xFF;

    public Color2() { }

    public Color2(int color) {
        if (alphaEnabled) {
            // Example with alpha enabled: 0x80336699 gives alpha 0x80, red 0x33, green 0x66 and
            // blue 0x99; with alpha disabled, alpha stays 0xFF.
            alpha = (color >> 0x18) & 0xFF;
        }
        red = (color >> 0x10) & 0xFF;
        green = (color >> 0x08) & 0xFF;
        blue = color & 0xFF;
    }

    /**
     * Lightens a color by a percent.
     */
    public static int lighten(int color, double perc) {
        return new Color2(color).lightenBy(perc);
    }

    public static int withAlpha(int alpha, int rgb) {
        // Only the low 24 bits of rgb are kept: withAlpha(0xFF, 0x808080) gives 0xFF808080.
        return alpha << 24 | (rgb & 0x00FFFFFF);
    }

    public static int argbOf(int a, int r, int g, int b) {
        int argbWithoutAlpha = packRgb(r, g, b, false);
        // Unlike rgbOf, this always applies the alpha argument, whatever alphaEnabled is.
        return a << 24 | argbWithoutAlpha;
    }

    public static int rgbOf(int r, int g, int b) {
        return packRgb(r, g, b, alphaEnabled);
    }

    public static int packRgb(int r, int g, int b, boolean withAlpha) {
        int rgb = r << 16 | g << 8 | b;
        return withAlpha ? rgb | 0xFF000000 : rgb;
    }


    public static void initialize() {
        sharedInstance = new Color2();
    }

    public static int invert(int color) {
        // Example: 0x102030 gives 0xEFDFCF, returned as 0xFFEFDFCF.
        int inverse = 0xFFFFFF - color;
        return 0xFF000000 | inverse;
    }
    
    /** A colour sent as hex text ("#RRGGBB" or "RRGGBB"). */
    public static int parse(String color) {
        return parseHex(color);
    }

    public static int parseHex(String hex) {
        // A leading "#" is dropped before base-16 parsing, and text that is not hex makes
        // Integer.parseInt throw NumberFormatException. Example: "#336699" yields 0x336699, or
        // 0xFF336699 when alpha is enabled.
        int color = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        return alphaEnabled ? withAlpha(0xFF, color) : color;
    }

    public int lightenBy(double perc) {
        double max = Math.max(blue,  Math.max(red, green));
        // Black has a maximum of zero, so 255 is used instead: lightening black by 0.1 adds 25 to
        // each channel.
        max = max == 0 ? 255 : max;
        int amount =  (int)(max * perc);
        // Each channel is capped at 0xFF and written back, so the instance itself changes.
        // Example: red 128, green 64 and blue 0 with 0.25 give an amount of 32 and channels 160,
        // 96 and 32.
        red = Math.min(red + amount, 0xFF);
        green = Math.min(green + amount, 0xFF);
        blue = Math.min(blue + amount, 0xFF);
        return alphaEnabled ? argbOf(alpha, red, green, blue) : rgbOf(red, green, blue);
    }
}
