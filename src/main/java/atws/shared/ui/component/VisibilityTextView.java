/*
 * Static helpers that find a child by ViewIds.targetViewId and show or hide it, making it
 * clickable only while visible; null views are ignored. Hiding sets GONE, so the target also gives
 * up its layout space.
 */
package atws.shared.ui.component;

import app.resources.ViewIds;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class VisibilityTextView extends AppCompatTextView {

    public static View findTargetView( View view ) {
        return view != null ? view.findViewById( ViewIds.targetViewId ) : null;
    }

    public static void setTargetVisibility( View view, boolean isVisible ) {
        applyVisibility ( isVisible, findTargetView ( view ) );
    }

    public static void applyVisibility( boolean isVisible, View target ) {
        if (target != null) {
            target.setVisibility( isVisible ? View.VISIBLE : View.GONE );
            target.setClickable( isVisible );
        }
    }

    protected VisibilityTextView() {
        super( null );
    }
}
