package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A dialog that its screen shows by id and rebuilds after a configuration change; its state is
 * handed to the new instance through setState.
 */
public class ManagedDialog extends AlertDialog implements StatefulDialog {

    private boolean m_state;

    public ManagedDialog(Context context) {
        super(context);
    }

    @Override
    public boolean getState() {
        return m_state;
    }

    public void setState(boolean state) {
        m_state = state;
    }

    /**
     * Shows the dialog unless it is already showing.
     */
    public void display() {
        if (!isShowing()) {
            show();
        }
    }
}
