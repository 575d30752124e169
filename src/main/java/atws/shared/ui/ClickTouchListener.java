package atws.shared.ui;

import android.view.View;

/**
 * While the view is held, it fires real clicks repeatedly through RepeatableTouchListener.
 */
public class ClickTouchListener extends RepeatableTouchListener {

    @Override
    public void triggerAction(View iconView) {
        //this truly performs click event on button
        iconView.performClick();
    }
}
