/*
 * Returns a List that a helper builds from a one-element array holding obj.
 */
package app.alerts.ui;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class SingleItemList {
    public static List listOf1(Object obj) {
        return i_2.a(new Object[]{obj});
    }
}
