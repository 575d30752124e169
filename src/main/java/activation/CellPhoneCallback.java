package activation;

import AlvoVik.KeyCallbackError;

/**
 * The reply to sending the phone number that activation codes go to.
 */
public interface CellPhoneCallback {
    void onSuccess(boolean phoneIsPrimary, boolean validNumber, String formattedNumber);

    void onError(KeyCallbackError error);
}
