/*
 * Adds bottom space under the final adapter item of a RecyclerView and leaves every other item's
 * offsets unchanged.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds a bottom offset of {@link #bottomSpacing} to the last item in the list.
 */
public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int bottomSpacing;

    public LastItemSpacingDecoration(Context ctx, @DimenRes int spacingDimensionRes) {
        this(ctx.getResources().getDimensionPixelSize(spacingDimensionRes));
    }

    public LastItemSpacingDecoration(int spacingPixels) {
        // Negative sizes are clamped to zero.
        this.bottomSpacing = Math.max(spacingPixels, 0);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final RecyclerView.Adapter<?> adapter = parent.getAdapter();

        // Views with NO_POSITION or a missing adapter are skipped. With 10 items, only position 9
        // gets the offset.
        if (position != RecyclerView.NO_POSITION && adapter != null && position == adapter.getItemCount() - 1) {
            outRect.set(0, 0, 0, bottomSpacing);
        }
    }
}
