/*
 * Supplies the description column of the option-exercise table. The column creates a
 * DescriptionViewHolder for each row view, and the holder fills that row's description TextView
 * from a PortfolioRow, passing the text through StringUtils.toDisplayText.
 */
package atws.activity.exercise;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import app.model.ColumnItem;

import portfolio.PortfolioRow;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class OptionExerciseDescriptionColumn extends TableColumn {

    public OptionExerciseDescriptionColumn() {
        // The holder below looks up its TextView under this same R.id.description, so every row
        // layout using this column must contain that id.
        super("no", Integer.MAX_VALUE, 3, R.id.description, new String[0]);
    }

    @Override public ColumnRenderer createCell(View row) {
        return new DescriptionViewHolder(row);
    }

    public static class DescriptionViewHolder extends ColumnRenderer {

        public final TextView descriptionView;

        public DescriptionViewHolder(View row) {
            super(row);
            descriptionView = (TextView) row.findViewById(R.id.description);
        }

        @Override public final void bindData(ColumnItem value) {
            // Items that are not a PortfolioRow are skipped silently, and a row without a position
            // is logged and skipped, so in both cases a recycled view keeps whatever text it
            // showed before.
            if (!(value instanceof PortfolioRow)) {
                return;
            }
            PortfolioRow portfolioRow = (PortfolioRow) value;
            if (portfolioRow.getPosition() == null) {
                CommonUtils2.logError("no position for row: " + value);
                return;
            }
            String description = portfolioRow.getDescription();
            descriptionView.setText(StringUtils.toDisplayText(description));
        }
    }
}
