package sydalio;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

/**
 * Puts a gap between the columns of a horizontal grid (the market data cells): every cell except
 * those of the last column gets the gap on its end side.
 */
public class ColumnSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (position == RecyclerView.NO_POSITION || !(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager grid = (GridLayoutManager) layoutManager;
        int spanCount = grid.getSpanCount();
        GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
        int column = lookup.getSpanGroupIndex(position, spanCount);
        int lastColumn = lookup.getSpanGroupIndex(state.getItemCount() - 1, spanCount);
        if (column < lastColumn) {
            int gap = view.getResources().getDimensionPixelSize(R.dimen.contract_details_4_divider_padding);
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = gap;
            } else {
                outRect.right = gap;
            }
        }
    }
}
