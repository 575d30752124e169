package account;

/**
 * Work that follows the account data: it runs once the accounts are there and again whenever
 * they change, between subscribe (start) and unsubscribe (stop).
 */
public abstract class DebitCardEntry extends AccountTask {

    public DebitCardEntry(String name) {
        super(name);
    }

    @Override
    public void onChanged() {
        onDataChanged();
    }

    /** The account data changed. */
    public void onDataChanged() {
        onReady();
    }
}
