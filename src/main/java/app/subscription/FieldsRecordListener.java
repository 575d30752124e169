package app.subscription;

import app.impact.icons.FlagSet;

import control.ContractProvider;
import control.Record;

import java.util.function.Consumer;

/**
 * Listens to a record for the given fields: they join the record's request, and every change of
 * the record goes to the callback.
 */
public class FieldsRecordListener implements ContractProvider {

    private final Consumer<Record> callback;
    private final FlagSet fields;

    public FieldsRecordListener(Consumer<Record> callback, FlagSet fields) {
        this.callback = callback;
        this.fields = fields;
    }

    @Override
    public FlagSet getContractInfo() {
        return fields;
    }

    @Override
    public void onRecordChanged(Record record) {
        callback.accept(record);
    }
}
