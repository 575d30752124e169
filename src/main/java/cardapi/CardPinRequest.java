package cardapi;

import cardmodel.AccountRelatedDataCallbackWrapper;
import cardmodel.AccountRelatedDataSubscription;
import cardmodel.DebitCardSubscription;

/**
 * What a pushed card payment asks of the key service once the PIN is given.
 */
public interface CardPinRequest {
    void preAuthorize(String cardId, AccountRelatedDataSubscription payment, String pin);

    void disableCard(String cardId, String pin, boolean disable);

    /**
     * Receives the outcomes of a pushed card payment's requests.
     */
    interface Listener extends DebitCardSubscription.PinListener, AccountRelatedDataCallbackWrapper {
    }
}
