package app.quotes;

import app.impact.icons.FlagSet;
import app.quotes2.QuotePage;
import app.quotes2.QuotesTableRow;

import atws.shared.ui.table.FieldIdsProvider;

import control.ContractProvider;
import control.Record;

import java.util.Arrays;

import quotes.QuotesAdapter;

/**
 * Subscribes the records of the rows of the shown quote page: it asks for the market data fields
 * of the page's columns and draws a row again when its record changes. The records of hidden rows
 * (their sub-records) are subscribed through getModel.
 */
public class PageManager implements ContractProvider {

    private volatile QuotesAdapter adapter;

    /** The subscriber of the sub-records of the hidden rows. */
    private final ContractProvider model = new ContractProvider() {
        @Override
        public FlagSet getContractInfo() {
            return PageManager.this.getContractInfo();
        }

        @Override
        public void onRecordChanged(Record record) {
            PageManager.this.onRecordChanged(record);
        }
    };

    public PageManager(QuotesAdapter adapter) {
        this.adapter = adapter;
    }

    public QuotesAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(QuotesAdapter adapter) {
        this.adapter = adapter;
    }

    /** The page shown through the adapter; null while there is no adapter. */
    public QuotePage getCurrentPage() {
        QuotesAdapter a = adapter;
        return a != null ? a.getQuotePage() : null;
    }

    /** The index of the shown page among the user's pages; -1 while there is no adapter. */
    public int getSelectedIndex() {
        QuotesAdapter a = adapter;
        return a != null && a.getSubscription() != null ? a.getSubscription().getPageTracker().getSelectedIndex() : -1;
    }

    public ContractProvider getModel() {
        return model;
    }

    /** The market data fields of the columns of the page. */
    @Override
    public FlagSet getContractInfo() {
        FlagSet fields = new FlagSet();
        QuotesAdapter a = adapter;
        if (a != null && a.getColumnList() != null) {
            for (Object column : a.getColumnList()) {
                if (column instanceof FieldIdsProvider) {
                    fields.addAll(Arrays.asList(((FieldIdsProvider) column).getFieldIds()));
                }
            }
        }
        return fields;
    }

    /** The row of the record is drawn again. */
    @Override
    public void onRecordChanged(Record record) {
        QuotesAdapter a = adapter;
        QuotesTableRow row = a != null ? a.findByRecord(record) : null;
        if (row != null) {
            row.updateRecord(record, true);
        }
    }

    /** Ends the subscriptions of the rows of the page. */
    public void release() {
        QuotesAdapter a = adapter;
        if (a != null) {
            for (QuotesTableRow row : a.getRowList()) {
                row.applyRecordStateOnly(this, true);
                row.applyRecordStateToParent(model, true);
            }
        }
    }
}
