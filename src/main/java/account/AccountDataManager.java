package account;

import app.contracts.ComboContract;
import app.xml.tags.AlertFieldIds;
import control.Control;
import control.Record;
import control.RecordListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The account data that comes as the market data of pseudo contracts (see {@link AccountSummaryFields}):
 * a listener subscribes the records of its contracts and is told of each update with the account,
 * the value, the currency and the compliance annotation of the record. When another account is selected, the
 * records are asked for again for that account.
 */
public class AccountDataManager {

    /** The contract whose update names the selected account and its annotation. */
    public static final ComboContract SUMMARY_CONTRACT = AccountSummaryFields.ANNOTATION;

    public interface Callback {
        void onAccountUpdate(ComboContract contract, String accountId, String value, String currency,
                             AccountAnnotateData annotateData);
    }

    /** Subscribes the records of its contracts from start to stop and passes their updates on. */
    public static class Listener implements RecordListener {
        private final ComboContract[] contracts;
        private final Callback callback;
        private final List<Record> records = new ArrayList<>();
        /** Another account was selected: the records are asked for again, naming it. */
        private final AccountFilter accountListener = this::onAccountSelected;

        public Listener(ComboContract[] contracts, Callback callback) {
            this.contracts = contracts;
            this.callback = callback;
        }

        public synchronized void start() {
            if (!records.isEmpty()) {
                return;
            }
            for (ComboContract contract : contracts) {
                Record record = Control.getInstance().getRecord(contract);
                records.add(record);
                record.subscribe(this);
            }
            Control.getInstance().addAccountListener(accountListener);
        }

        private synchronized void onAccountSelected(Account account) {
            for (Record record : records) {
                Control.getInstance().sendRecordWithKey(record, account != null ? account.getAccountId() : null);
            }
        }

        public synchronized void stop() {
            Control.getInstance().removeAccountListener(accountListener);
            for (Record record : records) {
                record.unsubscribe(this);
            }
            records.clear();
        }

        @Override
        public void onRecordChanged(Record record) {
            ComboContract contract;
            synchronized (this) {
                int index = records.indexOf(record);
                if (index < 0) {
                    return;
                }
                contract = contracts[index];
            }
            String accountId = record.getAccountCode();
            callback.onAccountUpdate(contract, accountId, record.getLastPrice(), record.getCurrency(),
                    AccountAnnotateData.parse(record.value(AlertFieldIds.ANNOTATION), accountId));
        }
    }
}
