/*
 * Table from PayloadSize ordinal to case number: Small gives 1, Normal gives 2, and any other
 * constant 0.
 */
package app.capture;

import net.talriria.renbedex.iad.PayloadSize;

public abstract class PayloadSizeSwitchMap {

    public static final int[] payloadSize;

    static {
        int[] ordinals = new int[PayloadSize.values().length];

        // A NoSuchFieldError skips only this entry.
        try {
            ordinals[PayloadSize.Small.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[PayloadSize.Normal.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        payloadSize = ordinals;
    }
}
