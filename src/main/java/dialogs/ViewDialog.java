package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * An alert dialog whose body is a view inflated from a layout; the body is reachable through
 * getContentView() so its views can be filled before the dialog shows.
 */
public class ViewDialog extends AlertDialog {

    private final View m_contentView;

    public ViewDialog(Context context, int layoutRes) {
        super(context);
        m_contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        setView(m_contentView);
    }

    public View getContentView() {
        return m_contentView;
    }

    /** A button of the dialog; the dialog closes and then the action (when given) runs. */
    public void setPositiveButton(int textRes, Runnable action) {
        setButton(BUTTON_POSITIVE, getContext().getString(textRes), (dialog, which) -> {
            if (action != null) {
                action.run();
            }
        });
    }

    public void setNegativeButton(int textRes, Runnable action) {
        setButton(BUTTON_NEGATIVE, getContext().getString(textRes), (dialog, which) -> {
            if (action != null) {
                action.run();
            }
        });
    }
}
