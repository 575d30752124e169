/*
 * Indents child order rows. The cell finds a gap view in its layout and sets its width to the
 * row's sequence times a fixed gap size, hiding it at sequence zero. Other column holders call
 * updateGap directly.
 */
package jaltavio;

import android.view.View;
import android.view.ViewGroup;

import app.base3.BaseOrderRow;
import app.model.ColumnItem;
import app.resources.DimenRes;
import app.resources.ViewIds;
import resources.AndroidResources;

import atws.shared.ui.table.ColumnRenderer;

import utils.CommonUtils2;

public class OrderChildGapViewHolder extends ColumnRenderer {

    /**
     * Read once, in pixels, from the dimension resource when the class loads.
     */
    public static final int GAP_SIZE = AndroidResources.getDimensionPixelSize(DimenRes.order_child_gap_width);
    public final View gapView;

    public OrderChildGapViewHolder(View view) {
        super(view);
        // A layout without the gap view is logged once here, and every later update is skipped.
        gapView = view.findViewById(ViewIds.order_child_gap);

        if (gapView == null) {
            CommonUtils2.logError("Unable to find order child gap view");
        }
    }


    /**
     * Example: multiplier 3 with a gap size of 8 pixels gives 24 pixels.
     */
    public static int scaleByRowHeight(int paddingMultiplier) {
        return multiply(paddingMultiplier, GAP_SIZE);
    }

    public static int multiply(int paddingMultiplier, int gapSize) {
        return paddingMultiplier * gapSize;
    }

    @Override
    public void bindData(ColumnItem itemRow) {
        if (!(itemRow instanceof BaseOrderRow)) {
            return;
        }
        updateGap((BaseOrderRow) itemRow);
    }

    public void updateGap(BaseOrderRow row) {
        if (gapView == null) {
            return;
        }
        // Sequence 0 hides the view instead of giving it zero width; any other value sets the
        // width in whole gap steps.
        int inset = row.getSequence();
        if (inset == 0) {
            gapView.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = gapView.getLayoutParams();
            params.width = scaleByRowHeight(inset);
            gapView.setLayoutParams(params);
            gapView.setVisibility(View.VISIBLE);
        }
    }
}
