/*
 * Base for intro descriptors built with a null id, plus a helper that appends the Android id
 * suffix at most once.
 */
package app.intro;

import atws.shared.intro.IntroDescriptor;

public abstract class AndroidIntroDescriptor extends IntroDescriptor {
    protected AndroidIntroDescriptor() {
        super(null);
    }

    public static String withAndroidSuffix(String id2) {
        String suffix = "_andr_fi";
        // Appending only when absent means repeated calls give the same id: "x" and "x_andr_fi"
        // both yield "x_andr_fi".
        return id2.endsWith(suffix) ? id2 : id2 + suffix;
    }
}
