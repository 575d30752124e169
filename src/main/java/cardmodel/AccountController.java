package cardmodel;

import app.action.ModelProvider;

import cardapi.CardPinRequest;

/**
 * The model of a pushed card payment awaiting the user: pre-authorising it with the PIN, or
 * disabling the card.
 */
public class AccountController extends DebitCardSubscription implements CardPinRequest {
    public static final String TAG = registerId("DCP");

    public AccountController(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void deliverBalance(DebitCardSubscription.PinListener listener, AccountRelatedDataCallbackWrapper.AccountRelatedData balance) {
        if (listener instanceof AccountRelatedDataCallbackWrapper) {
            ((AccountRelatedDataCallbackWrapper) listener).onAccountRelatedData(balance);
        }
    }
}
