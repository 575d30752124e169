/*
 * Table from n2_2 ordinal to case number: ordinal 2 gives 1, ordinal 0 gives 2, ordinal 1 gives 3,
 * and any further ordinals keep 0.
 */
package app.capture;

import net.talriria.face.iad.capture.internal.k2;
import net.talriria.face.iad.capture.internal.n2_2;

public abstract class SwitchMaps {

    public static final int[] $SwitchMap$net$talriria$face$iad$capture$internal$n2_2;

    static {
        // Sized by the count of n2_2 values, so every ordinal has a slot.
        int[] ordinals = new int[n2_2.values().length];
        try {
            ordinals[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[0] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[1] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Published only after all three entries are written.
        $SwitchMap$net$talriria$face$iad$capture$internal$n2_2 = ordinals;

        // built but never stored
        int[] unusedOrdinals = new int[k2.values().length];
        try {
            unusedOrdinals[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            unusedOrdinals[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            unusedOrdinals[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
