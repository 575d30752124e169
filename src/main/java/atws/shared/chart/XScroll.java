package atws.shared.chart;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The vertical scroll view of the screens that hold a chart. It carries a set of flags (bits of a
 * long) that its owner sets and clears around scrolls it makes itself, so that its own handling
 * can tell them from the user's.
 */
public class XScroll extends NestedScrollView {

    public long flags;

    public XScroll(Context context) {
        super(context);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isFlagSet(long flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(long flag) {
        flags |= flag;
    }

    public void clearFlag(long flag) {
        flags &= ~flag;
    }
}
