package cardmodel;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

import java.util.ArrayList;

/**
 * Receives the merchants a debit card payment may be pre-authorised for.
 */
public interface MerchantsCallbackWrapper {
    void onBalanceUpdated(MerchantsData data);

    /**
     * The merchants the key service listed, or the error.
     */
    class MerchantsData extends BaseModel.ActionResult {
        private final ArrayList<ColorScheme> merchants;

        public MerchantsData(ArrayList<ColorScheme> merchants) {
            this.merchants = merchants;
        }

        public MerchantsData(KeyCallbackError error) {
            super(error);
            this.merchants = new ArrayList<>();
        }

        public ArrayList<ColorScheme> getMerchants() {
            return merchants;
        }
    }
}
