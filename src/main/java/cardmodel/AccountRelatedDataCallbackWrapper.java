package cardmodel;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

import card.DebitCardConfig;

/**
 * Receives how much a debit card can spend.
 */
public interface AccountRelatedDataCallbackWrapper {
    void onAccountRelatedData(AccountRelatedData data);

    /**
     * The amount a card can spend (with its currency) and when the key service gave it, or the
     * error.
     */
    class AccountRelatedData extends BaseModel.ActionResult implements DebitCardConfig.SpendingState {
        private final String amountText;
        private final long timestamp;

        public AccountRelatedData(String amount, String currency, long timestamp) {
            this.amountText = currency == null || currency.isEmpty() ? amount : amount + " " + currency;
            this.timestamp = timestamp;
        }

        public AccountRelatedData(KeyCallbackError error) {
            super(error);
            this.amountText = null;
            this.timestamp = 0;
        }

        /**
         * The error's message, or null without an error.
         */
        public String getMessage() {
            return hasError() ? getError().getMessage() : null;
        }

        @Override
        public String getAmountText() {
            return amountText;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }
}
