package atws.shared.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectable adapter over a flat list of items. Each row holder binds the item at its position.
 */
public abstract class ListItemAdapter extends SelectableAdapter {

    protected final List<Object> m_items = new ArrayList<>();

    public ListItemAdapter(int activeCountMin, int activeCountMax) {
        super(activeCountMin, activeCountMax);
    }

    /**
     * Replaces all items and redraws the list.
     */
    public void setItems(List<?> list) {
        m_items.clear();
        if (list != null) {
            m_items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        if (!m_items.isEmpty()) {
            m_items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < m_items.size() ? m_items.get(position) : null;
    }

    @Override
    public int indexOfItem(Object item) {
        return getPositionOf(item);
    }

    /**
     * Position of the item in the list, -1 (NO_POSITION) when it is not there.
     */
    public int getPositionOf(Object item) {
        return m_items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        prepareViewHolder(itemHolder, position);
        itemHolder.bind(getItem(position));
    }

    /**
     * Row holder: binds one item, hears of its selection changes and passes row clicks to the
     * adapter through onItemClick, which subclasses may replace.
     */
    public abstract static class ItemViewHolder extends SelectableAdapter.ItemViewHolder {

        public ItemViewHolder(@NonNull View itemView, SelectableAdapter adapter) {
            super(itemView, adapter);
        }

        public ItemViewHolder(@NonNull View itemView, View clickableView, SelectableAdapter adapter) {
            super(itemView, clickableView, adapter);
        }

        public abstract void bind(Object item);

        public void onSelectionChanged(boolean selected) {
            itemView.setActivated(selected);
        }

        @Override
        public void setSelectedState(boolean isSelected) {
            onSelectionChanged(isSelected);
        }

        @Override
        public void onItemClicked() {
            onItemClick();
        }

        public void onItemClick() {
            adapter.onItemClicked(getAdapterPosition(), clickableView);
        }
    }
}
