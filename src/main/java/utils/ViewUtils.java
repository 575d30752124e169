package utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Static entry to the view helpers of ViewUtilsKt.kt.
 */
public abstract class ViewUtils {
    /**
     * Inflates the layout into the parent's context; with attach it is added to the parent and
     * the parent is returned, else the new view.
     */
    public static View inflateView(ViewGroup parent, int layout, boolean attach) {
        return ViewUtilsKtKt.inflateView(parent, layout, attach);
    }
}
