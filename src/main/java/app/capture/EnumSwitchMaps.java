/*
 * Builds, at class load, int tables that map Level and SubjectType ordinals to small case numbers,
 * so a switch over either enum can branch on consecutive ints.
 */
package app.capture;

import net.talriria.face.iad.capture.internal.Level;
import net.talriria.face.iad.capture.internal.SubjectType;

// Ordinal lookup tables used by switches over Level and SubjectType.
public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$net$talriria$face$iad$capture$internal$Level;

    static {
        // Sized by the enum's constant count so every ordinal has a slot, and slots left at 0 fall
        // to a switch's default branch. Example: ordinal 2 maps to case 1, ordinal 0 to case 2 and
        // ordinal 1 to case 3.
        int[] levels = new int[Level.values().length];
        try {
            levels[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            Level level = Level.Normal;
            levels[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            Level level = Level.Normal;
            levels[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$net$talriria$face$iad$capture$internal$Level = levels;
        // Same scheme for SubjectType: ordinal 1 maps to case 1 and ordinal 0 to case 2.
        int[] subjectTypes = new int[SubjectType.values().length];
        try {
            subjectTypes[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            SubjectType subjectType = SubjectType.Face;
            subjectTypes[0] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
