/*
 * Edit text that runs a caller-supplied action when the Back key reaches it ahead of the input
 * method.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EnhancedEditText extends AppCompatEditText {

    public Runnable backPressedAction;

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackPressedAction(Runnable runnable){
        backPressedAction = runnable;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs for every Back event, both key down and key up, and only when an action was set;
        // the event then goes through normal key dispatch, and that result is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backPressedAction != null) {
            backPressedAction.run();
        }
        return super.dispatchKeyEvent(event);
    }
}
