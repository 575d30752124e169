package account;

import app.contracts.ComboContract;

/**
 * Subscriptions to account events that come as account data (see {@link AccountDataManager}).
 */
public final class AccountDataSubscriptions {

    /** Changes of the user's accounts; the key of an update is the value of the record. */
    public static final ComboContract ACCOUNT_UPDATES = new ComboContract(-1012, AccountSummaryFields.EXCHANGE);

    public interface Listener {
        void onAccountUpdate(ComboContract subscription, String accountId, String key, String value,
                             AccountAnnotateData annotateData);
    }

    /** The account data of some contracts, passed to the listener between subscribe and unsubscribe. */
    public static class Subscription {
        private final AccountDataManager.Listener listener;

        public Subscription(ComboContract[] contracts, Listener listener) {
            this.listener = new AccountDataManager.Listener(contracts, listener::onAccountUpdate);
        }

        public void subscribe() {
            listener.start();
        }

        public void unsubscribe() {
            listener.stop();
        }
    }

    private AccountDataSubscriptions() {
    }
}
