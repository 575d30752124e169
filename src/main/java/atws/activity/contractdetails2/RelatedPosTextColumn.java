/*
 * Defines an abstract text column for related-position rows. Subclasses supply the header label,
 * the cell text and an optional text colour. Each cell's renderer finds its text view through the
 * id stored as the column's extra flags and starts it in the theme colour, with the label as its
 * content description. On bind it writes text and colour only for RelatedPositionRow items.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.ColumnItem;

import align.Alignment;

public abstract class RelatedPosTextColumn extends TableColumn implements FieldIdsProvider {
    public RelatedPosTextColumn(String headerLabel, int align, int helpId, String... columnIds) {
        super(headerLabel, align, helpId, R.id.COLUMN_0, columnIds);
        setState(R.layout.related_pos_text_cell);
        // The stored TEXT id is read back through getExtraFlags in TextCellHolder to find the
        // cell's text view.
        setExtraFlags(R.id.TEXT);
        setColorRule(Alignment.DEFAULT);
    }

    @Override
    public ColumnRenderer createCell(View cellView) {
        return new TextCellHolder(cellView, getLabel());
    }

    public abstract String getLabel();

    public abstract CharSequence getCellText(RelatedPositionRow row, Context ctx);

    /**
     * Returning null means the theme text colour is used.
     */
    public Integer getCellTextColor(RelatedPositionRow row, Context ctx) {
        return null;
    }

    public boolean isColorEnabled() {
        return true;
    }

    public class TextCellHolder extends ColumnRenderer {
        public final TextView textView;

        public TextCellHolder(View cellView, String headerLabel) {
            super(cellView);
            textView = (TextView) BaseUIUtil.findAncestorViewById(cellView, getExtraFlags());
            textView.setTextColor(getThemeTextColor());
            BaseUIUtil.setContentDescriptionByMode(textView, null, headerLabel);
        }

        @Override
        public void bindData(ColumnItem item) {
            // Items of any other type are ignored, so the view keeps whatever it showed before.
            if (item instanceof RelatedPositionRow) {
                RelatedPositionRow row = (RelatedPositionRow) item;
                textView.setText(getCellText(row, textView.getContext()));
                if (isColorEnabled()) {
                    Integer posCellTextColor = getCellTextColor(row, textView.getContext());
                    // A null colour falls back to the theme colour, so a reused cell does not keep
                    // the colour of an earlier row.
                    textView.setTextColor(posCellTextColor != null ? posCellTextColor : getThemeTextColor());
                }
            }
        }
    }
}
