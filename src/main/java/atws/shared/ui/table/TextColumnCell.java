/*
 * Text cell that remembers the last record key and sanitized text it produced, so its click action
 * can open the exchanges dialog for that record.
 */
package atws.shared.ui.table;

import android.view.View;

import app.logging.StringUtils;
import app.nav.AppFacade;
import app.quoteinfo.ui.BboExchangesDialog;

import control.MarketDataEntry;
import control.Record;

/**
 * Base text-table cell.
 * Provides default click action
 */
public abstract class TextColumnCell extends TableCellBase {
	public String text;
	public String recordKey;

	public TextColumnCell(View view, int textViewId, int minWidth) {
		super(view, textViewId, minWidth);
	}

	@Override
	public String getValueText(MarketDataEntry item) {
		if (item instanceof Record) {
			// For a non-Record item the previous recordKey is kept, while text is still replaced.
			recordKey = ((Record) item).getRecordKey();
		}
		text = StringUtils.sanitize(formatRecord(item));
		return text;
	}

	public abstract String formatRecord(MarketDataEntry item);

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public Runnable getClickAction() {
		// The fields are read when the action runs, so it shows whatever was formatted most
		// recently.
		return new Runnable() { @Override public void run() {
			BboExchangesDialog.show16(AppFacade.getTopActivity(), recordKey, text);
		}};
	}
}
