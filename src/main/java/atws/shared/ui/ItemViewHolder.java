package atws.shared.ui;

import android.view.View;

/**
 * Holds the view of one item and the adapter it belongs to; a content holder made before its
 * view exists starts with neither.
 */
public abstract class ItemViewHolder {
    private View m_itemView;
    private Object m_adapter;

    protected ItemViewHolder(View itemView, Object adapter) {
        m_itemView = itemView;
        m_adapter = adapter;
    }

    public View getItemView() {
        return m_itemView;
    }

    public Object getAdapter() {
        return m_adapter;
    }

    /**
     * Attaches the holder to its view and adapter once they exist.
     */
    public void attach(View itemView, Object adapter) {
        m_itemView = itemView;
        m_adapter = adapter;
    }
}
