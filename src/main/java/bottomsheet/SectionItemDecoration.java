package bottomsheet;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

/**
 * Spacing between the action buttons of a contract details section: every button after the first
 * is set apart by the general gap, on the side facing the previous one.
 */
public class SectionItemDecoration extends RecyclerView.ItemDecoration {
    private final int gap = StringResources.getDimension(R.dimen.general_gap);

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position == 0) {
            outRect.set(0, 0, 0, 0);
        } else if (BaseUIUtil.isRtlLayout()) {
            outRect.set(0, 0, gap, 0);
        } else {
            outRect.set(gap, 0, 0, 0);
        }
    }
}
