package atws.shared.sydalio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ColumnItem;
import atws.shared.ui.table.ColumnRenderer;

/**
 * The cell of a web app column: its text view shows the row's value for the column, and the
 * optional image view is left to the cells that show images. A clickable cell moves the column to
 * its next value when tapped.
 */
public class WebAppBasedViewHolder extends ColumnRenderer {

    private final WebAppColumn<?> m_column;
    private final TextView m_textView;
    private final ImageView m_imageView;
    private final boolean m_clickable;

    public WebAppBasedViewHolder(WebAppColumn<?> column, View parent, int textViewId, int imageViewId, boolean clickable) {
        super(parent);
        m_column = column;
        View text = parent.findViewById(textViewId);
        m_textView = text instanceof TextView ? (TextView) text : (TextView) parent;
        View image = imageViewId != 0 ? parent.findViewById(imageViewId) : null;
        m_imageView = image instanceof ImageView ? (ImageView) image : null;
        m_clickable = clickable;
    }

    public WebAppColumn<?> getColumn() {
        return m_column;
    }

    public TextView textView() {
        return m_textView;
    }

    /** Null when the cell has no image view. */
    public ImageView getImageView() {
        return m_imageView;
    }

    @Override
    public void bindData(ColumnItem data) {
        bind(-1, data);
    }

    @Override
    public void bindPosition(int position, ColumnItem data) {
        bind(position, data);
    }

    public void bind(int position, ColumnItem item) {
        Object value = m_column.getValueFor(item);
        m_textView.setText(value != null ? value.toString() : "");
        m_textView.setTextColor(getThemeTextColor());
        m_textView.setGravity(m_column.getGravity());
        if (m_clickable) {
            m_textView.setOnClickListener(v -> {
                m_column.refresh();
                bind(position, item);
            });
        }
    }
}
