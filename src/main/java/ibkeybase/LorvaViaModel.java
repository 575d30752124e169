package ibkeybase;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

/**
 * Results of the authenticator models that carry a value.
 */
public final class LorvaViaModel {
    private LorvaViaModel() {
    }

    /**
     * A text value, or the error that kept it from being had.
     */
    public static class UpdateResult extends BaseModel.ActionResult {
        private final String value;

        public UpdateResult(String value) {
            this.value = value;
        }

        public UpdateResult(KeyCallbackError error) {
            super(error);
            this.value = null;
        }

        public boolean isFailed() {
            return hasResult();
        }

        public keyapi.KeyError getError() {
            return (keyapi.KeyError) getResult();
        }

        public String getValue() {
            return value;
        }
    }
}
