package atws.shared.fyi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The label over the FYI settings that shows the value a range bar is dragged to: placed over the
 * middle of the bar, it hides again a moment after the last change.
 */
public class FyiSettingsOverlay extends AppCompatTextView {

    public static final long HIDE_DELAY_MS = 1500;

    private final Runnable m_hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabel(View seekBar, String value) {
        setText(value);
        View parent = (View) getParent();
        if (parent != null) {
            int[] barLocation = new int[2];
            int[] parentLocation = new int[2];
            seekBar.getLocationInWindow(barLocation);
            parent.getLocationInWindow(parentLocation);
            setTranslationX(barLocation[0] - parentLocation[0] + (seekBar.getWidth() - getWidth()) / 2f);
            setTranslationY(barLocation[1] - parentLocation[1] - getHeight());
        }
        setVisibility(View.VISIBLE);
        removeCallbacks(m_hide);
        postDelayed(m_hide, HIDE_DELAY_MS);
    }
}
