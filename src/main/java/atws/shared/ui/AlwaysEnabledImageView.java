package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that ignores {@link #setEnabled(boolean)}, so it always stays enabled.
 */
public class AlwaysEnabledImageView extends AppCompatImageView {
    public AlwaysEnabledImageView(final Context context, final AttributeSet attrs) { super(context, attrs); }

    /**
     * Intentionally empty, so callers can never disable this view.
     */
    @Override
    public void setEnabled(final boolean enabled) {
    }
}
