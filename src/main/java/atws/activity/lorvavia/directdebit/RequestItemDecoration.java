/*
 * Draws a faint one-dp line under every row except the last. getItemOffsets makes room below each
 * such row, and onDraw paints the line into that room.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

/**
 * A thin divider below each row of a direct debit list but the last.
 */
public class RequestItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public RequestItemDecoration(Context context) {
        paint.setColor(BaseUIUtil.getThemeColor(context, R.attr.secondary_text));
        // Alpha 64 of 255 draws the line at about a quarter of the text color's strength.
        paint.setAlpha(64);
        // One dp rounded to pixels, and never less than 1: density 0.75 gives 1, density 2.625
        // gives 3.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get space below and position 4 gets none. A view with no
        // position (-1) also gets none.
        outRect.set(0, 0, 0, position >= 0 && position < state.getItemCount() - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < state.getItemCount() - 1) {
                // The line starts at the child's bottom edge and fills the gap made by
                // getItemOffsets.
                float top = child.getBottom();
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
            }
        }
    }
}
