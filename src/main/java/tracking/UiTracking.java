package tracking;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import atws.app.R;

/**
 * Names views and dialogs for the telemetry: the name is the view's telemetry tag, which touch
 * and view events report.
 */
public final class UiTracking {

    private UiTracking() {
    }

    public static void tagView(View view, String name) {
        if (view != null) {
            view.setTag(R.id.telemetry_name, name);
        }
    }

    /** The dialog's window root carries the name (the window tag of its events). */
    public static void tagDialog(Dialog dialog, String name) {
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            tagView(window.getDecorView().getRootView(), name);
        }
    }
}
