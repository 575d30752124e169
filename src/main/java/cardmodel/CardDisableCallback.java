package cardmodel;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

/**
 * Receives the outcome of disabling or enabling a debit card.
 */
public interface CardDisableCallback {
    void onCardDisableResult(Result result);

    /**
     * The card's new status (see Card), or the error.
     */
    class Result extends BaseModel.ActionResult {
        private final String status;

        public Result(String status) {
            this.status = status;
        }

        public Result(KeyCallbackError error) {
            super(error);
            this.status = null;
        }

        public String getStatus() {
            return status;
        }
    }
}
