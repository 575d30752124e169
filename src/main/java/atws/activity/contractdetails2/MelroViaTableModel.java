package atws.activity.contractdetails2;

import java.util.ArrayList;
import java.util.List;

import com.connection.fix.FixUtils;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ItemList;

import app.logging.StringUtils;

import utils.SplitUtils;

/**
 * Keeps one row per entry of a separator-delimited symbol list and manages their market-data
 * subscriptions in batches. updateSymbol rebuilds the rows when the list changes. submitRecords
 * attaches every row and sends all their records in one call. clearRows detaches the rows and, for
 * an immediate update, sends the detach records and empties the list. active and refreshPending
 * decide when refreshIfNeeded and updateSymbol resubscribe. clearRows resets symbol, so the next
 * updateSymbol always rebuilds the rows.
 */
public class MelroViaTableModel extends BaseTableModel {
    /**
     * These two fields are appended after the layout's column ids in every row's field list.
     */
    public static final List<Integer> extraColumns = ListFactory.newList(MarketDataField.tag18, MarketDataField.tag0Alias);

    public boolean active;

    /**
     * Set by submitRecords and cleared by clearRows; refreshIfNeeded does nothing while it is set.
     */
    public boolean refreshPending;

    public List<Integer> columns;

    public String symbol;

    public MelroViaTableModel(MelroViaTable adapter) {
        super(adapter);
        columns = buildColumns(adapter);
    }

    @Override
    public String getTag() {
        return "MelroViaTableModel";
    }

    @Override public void onShow() {
        BaseUIUtil.runOnUiThread(this::submitRecords);
    }

    @Override
    public void setListener(TableCallbacks listener) {
        super.setListener(listener);
        // A null listener keeps the previous column list.
        columns = listener != null ? buildColumns((MelroViaTable) listener) : columns;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Appends extraColumns to the list getColumnIds returns. For example, layout ids [a, b] become
     * [a, b, tag18, tag0Alias].
     */
    public final List<Integer> buildColumns(MelroViaTable adapter) {
        List<Integer> fixed = adapter.getColumnLayout().getColumnIds();
        fixed.addAll(extraColumns);
        return fixed;
    }

    public final void updateRow(RelatedPositionRow row) {
        TableCallbacks listener = getListener();
        if (listener != null) {
            listener.openRowDetails(row);
        }
    }

    public final void removeRecordsIfNeeded(boolean isStopping) {
        clearRows(isStopping);
    }

    public void updateSymbol(String symbol, boolean forceRefresh) {
        String prevSymbol = this.symbol;
        // An unchanged symbol string returns before any row work.
        if (StringUtils.equalsSafe(symbol, prevSymbol)) {
            return;
        }
        // Old subscriptions are dropped only when there was a previous symbol and rows were
        // submitted already or are about to be submitted.
        if ((refreshPending || forceRefresh && active) && StringUtils.isNotEmpty(prevSymbol)) {
            // drop the old subscriptions before the rows are replaced
            clearRows(true);
        }
        this.symbol = symbol;
        ItemList rows = getRows();
        rows.clear();
        // Each split entry becomes one row, in order; an empty symbol yields no rows.
        for (String id : parseSymbols(symbol)) {
            rows.add(new RelatedPositionRow(this, id));
        }
        notifyRowsChanged();
        if (forceRefresh && active) {
            submitRecords();
        }
    }

    public void postRowUpdate(final RelatedPositionRow row) {
        postToUi(() -> updateRow(row));
    }

    public List<String> parseSymbols(String symbol) {
        if (StringUtils.isNotEmpty(symbol)) {
            return SplitUtils.split(symbol, FixUtils.SEPARATOR);
        }
        return new ArrayList<>();
    }

    public final void submitRecords() {
        ItemList rows = getRows();
        if (rows.isEmpty()) {
            return;
        }
        // Set even when no row yields a record.
        refreshPending = true;
        List<Record> send = new ArrayList<>();
        // Rows are walked from last to first. Each row gets the current column list before it
        // attaches, and a null record is not sent.
        for (int i = rows.size() - 1; i >= 0; i--) {
            RelatedPositionRow row = (RelatedPositionRow) rows.getItemAt(i);
            row.replaceRows(this.columns);
            Record record = row.attach();
            if (record != null) {
                send.add(record);
            }
        }
        if (!send.isEmpty()) {
            Control.getInstance().sendRecordsList(send);
        }
    }

    public final void clearRows(boolean immediateUiUpdate) {
        refreshPending = false;
        List<Record> send = new ArrayList<>();
        ItemList rows = getRows();
        for (int i = rows.size() - 1; i >= 0; i--) {
            RelatedPositionRow row = (RelatedPositionRow) rows.getItemAt(i);
            // Every row detaches, but its record is collected only for an immediate update.
            Record record = row.detach(immediateUiUpdate);
            if (immediateUiUpdate) {
                send.add(record);
            }
        }
        if (!send.isEmpty()) {
            Control.getInstance().sendRecordsList(send);
        }
        // forget the symbol so the next update rebuilds the rows
        symbol = null;
        // Without an immediate update the rows stay in the list until the next updateSymbol
        // replaces them.
        if (immediateUiUpdate) {
            rows.clear();
        }
        TableCallbacks listener = getListener();
        if (listener != null) {
            listener.notifyDataSetChanged();
        }
    }

    public void refreshIfNeeded() {
        if (active && !refreshPending) {
            onShow();
        }
    }

    public void scheduleClear(boolean force) {
        // The flag becomes clearRows' immediateUiUpdate.
        BaseUIUtil.runOnUiThread(() -> removeRecordsIfNeeded(force));
    }
}
