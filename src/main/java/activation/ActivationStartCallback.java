package activation;

import AlvoVik.KeyCallbackError;
import AlvoVik.SecondFactorType;

import java.util.ArrayList;

/**
 * The reply to the first step of enabling a user: the second factor the key service asks for, a
 * choice of factors, or the user's phone numbers when none is needed. isRequired tells whether
 * the user already has a dynamic authenticator.
 */
public interface ActivationStartCallback {
    void onError(KeyCallbackError error);

    void onSecondFactorBingo(boolean isRequired, String challenge, String url);

    void onSecondFactorSMS(boolean isRequired);

    void onSecondFactorTOTP(boolean isRequired);

    void onSecondFactorSWCR(boolean isRequired, String challenge, SecondFactorType type);

    void onSecondFactorSWTK(boolean isRequired);

    void onSecondFactorIBTK(boolean isRequired);

    /**
     * @param list the offered SecondFactorType values
     */
    void onMultipleSecondFactors(ArrayList list);

    /**
     * @param users the user's phone numbers, PhoneNumberEntry values
     */
    void onNoSecondFactor(ArrayList users);
}
