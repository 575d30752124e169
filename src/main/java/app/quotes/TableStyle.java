package app.quotes;

import app.quotes2.QuoteRowListener;
import app.quotes2.QuotesTableRow;

import atws.activity.quotes.BaseQuotesFragment;
import atws.shared.util.BaseUIUtil;

import quotes.QuotesAdapter;

/**
 * The row listener of a quotes screen: a row whose record changed is drawn again by the table of
 * the screen that is bound now (none while the screen is away), on the UI thread. It outlives a
 * screen recreated on a forced reload, which binds itself again.
 */
public class TableStyle implements QuoteRowListener {

    private volatile BaseQuotesFragment fragment;

    public TableStyle(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    public void setFragment(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    private QuotesAdapter adapter() {
        BaseQuotesFragment f = fragment;
        return f != null ? f.getAdapter() : null;
    }

    @Override
    public void onItemUpdated(final QuotesTableRow row) {
        BaseUIUtil.runOnUiThread(() -> {
            QuotesAdapter adapter = adapter();
            if (adapter != null) {
                adapter.onRowChanged(row);
            }
        });
    }

    /** Changes were collected (the table was marked dirty): the whole table is drawn again. */
    @Override
    public void onFlush() {
        BaseUIUtil.runOnUiThread(() -> {
            QuotesAdapter adapter = adapter();
            if (adapter != null) {
                adapter.refreshRows();
            }
        });
    }
}
