/*
 * Calls the listener each time the field gains focus and each time a tap ends while it holds the
 * focus.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that tells its listener when the soft keyboard comes up for it: when it takes the focus
 * and when it is tapped.
 */
public class SoftmenuAwareEditText extends AppCompatEditText {

    public interface SoftmenuListener {
        void onSoftmenuShown();
    }

    private SoftmenuListener m_listener;

    public SoftmenuAwareEditText(Context context) {
        super(context);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the calls.
     */
    public void setSoftmenuListener(SoftmenuListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            notifyShown();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super runs first, so a tap that gives the focus has already fired onFocusChanged by this
        // check, and the listener can hear that tap twice.
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isFocused()) {
            notifyShown();
        }
        return handled;
    }

    /**
     * With no listener set, focus and taps call nothing.
     */
    private void notifyShown() {
        if (m_listener != null) {
            m_listener.onSoftmenuShown();
        }
    }
}
