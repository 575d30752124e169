/*
 * Defines an abstract table column that shows a row's instrument, plus a holder that draws
 * portfolio position rows. The column constructors pass the caption to TableColumn, then apply the
 * visibility flags, the SYMBOL extra flag and the sort mode. getValueFor gives the symbol of
 * ContractRow items and null for anything else. PositionRowHolder.bindRow skips rows that are not
 * PortfolioRow, logs and stops when a row has no position, and otherwise sets the text from
 * describePosition and the default color. It then calls onRowBound; subclasses can override both
 * hooks.
 */
package atws.activity.portfolio;

import resources.StringResources;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnHeaderBase;
import atws.shared.ui.table.TableColumn;

import app.model.ColumnItem;

import portfolio.PortfolioRow;

import rows.ContractRow;

import utils.CommonUtils2;

/**
 * Base column rendering the instrument of a row.
 */
public abstract class ContractDetailsColumn extends TableColumn {

    /**
     * Uses the localized INSTRUMENT string as the single header caption.
     */
    public ContractDetailsColumn(final String id, int width, int sortColumnType, int visibilityFlags) {
        this(id, width, sortColumnType, visibilityFlags, StringResources.getString(R.string.INSTRUMENT));
    }

    public ContractDetailsColumn(final String id, int width, int sortColumnType, int visibilityFlags, String capt) {
        super(id, width, Gravity.START, R.id.COLUMN_0, new String[]{capt});
        setState(visibilityFlags);
        setExtraFlags(R.id.SYMBOL);
        setSortMode(sortColumnType);
    }

    @Override
    public String getDescription() {
        return StringResources.getString(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getValueFor(ColumnItem colItem) {
        // Items that are not ContractRow have no value in this column, so null is returned.
        if (!(colItem instanceof ContractRow)) {
            return null;
        }

        ContractRow row = (ContractRow) colItem;
        return row.symbol();
    }

    public static class PositionRowHolder extends ColumnHeaderBase {

        public PositionRowHolder(View view) {
            super(view);
        }

        @Override
        public final void bindRow(ColumnItem item) {
            if (!(item instanceof PortfolioRow)) {
                return;
            }

            PortfolioRow row = (PortfolioRow) item;

            // Returning here skips setText and setTextColor, so the view keeps whatever text and
            // color it showed before.
            if (row.position() == null) {
                CommonUtils2.logWarning("no position for row: " + item);
                return;
            }

            setText(describePosition(row));
            setTextColor(defaultTextColor());
            onRowBound(row);
        }

        /** The view that shows the position's text. */
        public TextView contentView() {
            return getTitleView();
        }

        public void onRowBound(PortfolioRow row) {
        }

        /**
         * Default text is the row's symbol text; subclasses override this to change what bindRow
         * shows.
         */
        public CharSequence describePosition(PortfolioRow pr) {
            return pr.symbolText();
        }
    }
}
