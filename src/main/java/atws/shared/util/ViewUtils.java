package atws.shared.util;

import android.view.View;

import app.logging.StringUtils;

/**
 * Small helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Shows the view when the text is not empty, hides it otherwise.
     *
     * @return whether the view is shown
     */
    public static boolean updateVisibility(View view, String text) {
        boolean visible = StringUtils.isNotEmpty(text);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }
}
