/*
 * Image view that keeps a checked flag, adds the checked state to its drawable state so
 * state_checked selectors apply, and reports the flag to accessibility services. setChecked and
 * toggle follow the same path: store the flag, refresh the drawable state, then send an
 * accessibility event. A call with the current value does nothing.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Clickable checkable image view widget. Similar to {@link android.widget.CheckedTextView}.
 * As Checkable it supports standard state_checked color selector.
 * <p>
 * Accessibility implemented via {@link ViewCompat#setAccessibilityDelegate(View, AccessibilityDelegateCompat)}.
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {

    /**
     * Merged into the drawable state only while the view is checked.
     */
    public static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    public boolean checked;

    public CheckableImageView(final Context context, final AttributeSet attrs) {
        // Uses the appcompat image button style attribute as the default style, so the view takes
        // button styling from the theme.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public CheckableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The delegate reads isChecked each time an event or node info is built, so accessibility
        // sees the flag current at that moment with no extra bookkeeping.
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override public void onInitializeAccessibilityEvent(final View host, final AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(isChecked());
            }

            @Override public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isChecked());
            }
        });
    }

    @Override public boolean isChecked() { return checked; }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // If checked, reserve space for CHECKED_STATE_SET and merge it into the drawable state
        if (checked) {
            // Asks super for extra slots so mergeDrawableStates has room. For example, with
            // extraSpace 0 the array gets one free slot, which state_checked fills.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
            return mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setChecked(final boolean checked) {
        // The early return avoids a redundant drawable refresh and accessibility event.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        // Notify accessibility service of a change in the view's state.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
