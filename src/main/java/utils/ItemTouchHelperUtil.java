package utils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemTouchHelperUtil {
    /**
     * Attaches the helper to the list and returns it.
     */
    public static <T extends ItemTouchHelper> T attach(RecyclerView recyclerView, T helper) {
        helper.attachToRecyclerView(recyclerView);
        return helper;
    }
}
