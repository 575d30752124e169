/*
 * Measures a ShrinkedLinearLayout that has horizontal padding and two children whose widths fit
 * easily in the offered width. It checks that the padding does not shrink the children and that
 * the layout's width is the children plus the padding.
 */
package atws.shared.activity.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShrinkedLinearLayoutTest {

    /** Children that fit beside the padding keep their width, and the padding counts in the layout's. */
    @Test
    public void paddingDoesNotShrinkChildrenThatFit() {
        Context context = RuntimeEnvironment.getApplication();
        ShrinkedLinearLayout layout = new ShrinkedLinearLayout(context, null);
        layout.setPadding(10, 0, 10, 0);
        View first = child(context, layout);
        View second = child(context, layout);
        // AT_MOST 1000 leaves plenty of room, so any shrinking could come only from how the
        // padding is counted; the height is unconstrained.
        layout.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Worked out: 50 + 50 for the children plus 10 + 10 of padding gives 120.
        assertEquals(120, layout.getMeasuredWidth());
        assertEquals(50, first.getMeasuredWidth());
        assertEquals(50, second.getMeasuredWidth());
    }

    private static View child(Context context, ShrinkedLinearLayout layout) {
        View view = new View(context);
        // A content-less View measured with WRAP_CONTENT takes its minimum width, so each child
        // asks for 50.
        view.setMinimumWidth(50);
        // MarginLayoutParams start with zero margins, so margins add nothing to the sum.
        layout.addView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
