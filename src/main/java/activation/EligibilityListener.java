package activation;

import AlvoVik.KeyCallbackError;

/**
 * The reply to the recovery eligibility check.
 */
public interface EligibilityListener {
    void onEligibilityFailed(KeyCallbackError error);

    void onEligibilityResult(boolean isEligible, boolean fromStandalone);
}
