/*
 * A text view that builds a LinkClickHandler over itself when constructed.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.table.AdjustableTextView;

public class AdjustableLinkTextView extends AdjustableTextView {
    public final LinkClickHandler linkHelper;

    public AdjustableLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.linkHelper = createLinkHelper();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are set.
     */
    public LinkClickHandler createLinkHelper() {
        return new LinkClickHandler(this);
    }
}
