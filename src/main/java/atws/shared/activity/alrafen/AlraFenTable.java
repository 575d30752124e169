/*
 * LinearLayout whose measure and layout passes can be switched off with setLayoutBlocked.
 */
package atws.shared.activity.alrafen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AlraFenTable extends LinearLayout {

    public AlraFenTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While blocked, measure and layout passes are skipped, and the previous size and child
     * positions stay in place.
     */
    public void setLayoutBlocked(boolean layoutBlocked) {
        this.layoutBlocked = layoutBlocked;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if(layoutBlocked) {
            return;
        }
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(layoutBlocked) {
            // onMeasure must still set a measured size, so the previous width and height are
            // reported again, together with their state bits.
            setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean layoutBlocked;
}
