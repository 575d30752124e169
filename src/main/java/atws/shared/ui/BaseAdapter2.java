package atws.shared.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler adapter whose holders bind the item at their position. A row click runs the holder's
 * default quick action.
 */
public abstract class BaseAdapter2 extends RecyclerView.Adapter<BaseAdapter2.BaseViewHolder> {

    public abstract Object getItem(int position);

    /**
     * Position of the given row item, -1 when it is not in the list.
     */
    public abstract int findPosition(Object row);

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindItem(getItem(position));
    }

    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        public final BaseAdapter2 adapter;

        public BaseViewHolder(@NonNull View itemView, BaseAdapter2 adapter) {
            super(itemView);
            this.adapter = adapter;
            itemView.setOnClickListener(v -> quickAddDefault());
        }

        public abstract void bindItem(Object item);

        /**
         * Default action of a row click; rows without one, such as headers, ignore the click.
         */
        public void quickAddDefault() {
        }
    }
}
