package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import resources.StringResources;

/**
 * Dialog of the app with a body from a layout (getLayoutId), an optional message and up to three
 * buttons given by their text resources; Integer.MAX_VALUE (or 0) means no such button. Each
 * button runs its action and closes the dialog.
 */
public class DialogBase extends AlertDialog {
    private final View m_view;

    public DialogBase(Activity activity, String message, String title, int positiveBtnTextResId, int negativeBtnTextResId,
                      int neutralBtnTextResId, Runnable posButtonAction, Runnable negButtonAction, Runnable neutralButtonAction) {
        super(activity);
        setOwnerActivity(activity);
        int layoutId = getLayoutId();
        m_view = layoutId != 0 ? activity.getLayoutInflater().inflate(layoutId, null) : null;
        if (m_view != null) {
            setView(m_view);
        }
        if (title != null) {
            setTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            setMessage(message);
        }
        if (showsDefaultButtons()) {
            setupButtons(positiveBtnTextResId, negativeBtnTextResId, neutralBtnTextResId, posButtonAction, negButtonAction, neutralButtonAction);
        }
    }

    /** The layout of the dialog's body; 0 for a dialog without one. */
    public int getLayoutId() {
        return 0;
    }

    /** The body inflated from getLayoutId, null without one. */
    public View getView() {
        return m_view;
    }

    public View getContentView() {
        return m_view;
    }

    /** False when the body brings its own buttons. */
    public boolean showsDefaultButtons() {
        return true;
    }

    public void setupButtons(int posBtnTextResId, int negBtnTextResId, int neutralBtnResId,
                             Runnable posBtnAction, Runnable negBtnAction, Runnable neutralBtnAction) {
        addButton(BUTTON_POSITIVE, posBtnTextResId, posBtnAction);
        addButton(BUTTON_NEGATIVE, negBtnTextResId, negBtnAction);
        Activity activity = getOwnerActivity();
        setupNeutralButton(activity, neutralBtnResId, neutralBtnAction, negBtnAction);
    }

    /** The neutral button; without its own action it acts as the negative one. */
    public void setupNeutralButton(Activity activity, int neutralTextResId, Runnable neutralBtnAction, Runnable negBtnAction) {
        addButton(BUTTON_NEUTRAL, neutralTextResId, neutralBtnAction != null ? neutralBtnAction : negBtnAction);
    }

    private void addButton(int which, int textResId, final Runnable action) {
        if (textResId == 0 || textResId == Integer.MAX_VALUE) {
            return;
        }
        setButton(which, StringResources.getString(textResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (action != null) {
                    action.run();
                }
                dialog.dismiss();
            }
        });
    }
}
