/*
 * Adds a single onCallbackDone notification to the StringCallback contract.
 */
package app.locale;

import utils.StringCallback;

public interface LoginScreenCallback extends StringCallback {

  void onCallbackDone();
}
