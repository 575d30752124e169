/*
 * Returns a List that a helper builds from a three-element array of the arguments, in order.
 */
package app.alerts.ui;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ThreeItemList {
    public static List listOf3(Object first, Object second, Object third) {
        return i_2.a(new Object[]{first, second, third});
    }
}
