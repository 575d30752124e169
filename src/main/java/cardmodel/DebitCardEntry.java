package cardmodel;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

/**
 * Receives the outcome of a debit card pre-authorisation.
 */
public interface DebitCardEntry {
    void onPreAuthResult(Result result);

    /**
     * A pre-authorisation: until when it holds, or the error.
     */
    class Result extends BaseModel.ActionResult {
        private final long validUntil;

        public Result(long validUntil) {
            this.validUntil = validUntil;
        }

        public Result(KeyCallbackError error) {
            super(error);
            this.validUntil = 0;
        }

        /**
         * The time (epoch milliseconds) the pre-authorisation holds until.
         */
        public long getCode() {
            return validUntil;
        }
    }
}
