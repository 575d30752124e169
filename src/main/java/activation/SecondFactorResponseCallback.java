package activation;

import AlvoVik.KeyCallbackError;

import java.util.ArrayList;

/**
 * The reply to a second-factor response: the user's phone numbers (PhoneNumberEntry values).
 */
public interface SecondFactorResponseCallback {
    void onSuccess(ArrayList users);

    void onError(KeyCallbackError error);
}
