package app.fenvenia;

import android.app.Activity;
import android.content.Intent;

/**
 * Host of an activity, giving access to it, its intent and its result.
 */
public interface IntentHost {

  Activity getActivity();

  Intent getIntent();

  void finishWithResult();

  /**
   * Result code and result intent are set separately, so either can be set without the other.
   */
  void setResultCode(int resultCode);

  void setResultIntent(Intent result);
  
  /**
   * Defines whether pressing back is allowed.
   * By default we allow to press back.
   */
  default boolean isBackAllowed() {
    return true;
  }
}
