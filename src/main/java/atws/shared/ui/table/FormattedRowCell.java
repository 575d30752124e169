/*
 * Clickable table cell for a position. Subclasses format the shown value, and a click calls
 * BboExchangesDialog.show16 with the position's symbol label and that text.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.ui.table.TableColumn;

import app.nav.AppFacade;

import app.quoteinfo.ui.BboExchangesDialog;

import portfolio.Position;

import app.logging.StringUtils;

public abstract class FormattedRowCell extends TableColumn.Cell {

    public String text;
    public String rawValue;

    public FormattedRowCell(View theView, int theTextWidth, int aligment) {
        super(theView, theTextWidth, aligment);
    }

    public abstract String formatValue(final Position position);

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public String getDisplayText(final Position position) {
        // Both fields are kept for the click action, which reads them when it runs, so it shows
        // the values of the latest getDisplayText call.
        rawValue = position.getSymbolLabel();
        text = StringUtils.normalize(formatValue(position));
        return text;
    }

    @Override
    public Runnable getClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.show16(AppFacade.getTopActivity(),
                        rawValue,
                        text);
            }
        };
    }
}
