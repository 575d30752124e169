package atws.shared.app;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog of the app whose body is a custom view: the view given to setView stays reachable
 * as the content view.
 */
public class BaseAlertDialog extends AlertDialog {
    private View m_contentView;

    public BaseAlertDialog(Context context) {
        super(context);
    }

    public BaseAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setView(View view) {
        m_contentView = view;
        super.setView(view);
    }

    /** A view of the body also before the dialog is first shown (the alert puts its body in the window only then). */
    @Override
    public <T extends View> T findViewById(int id) {
        T inBody = m_contentView != null ? m_contentView.findViewById(id) : null;
        return inBody != null ? inBody : super.findViewById(id);
    }

    /** The view set as the dialog's body, null before setView. */
    public View getContentView() {
        return m_contentView;
    }
}
