/*
 * Holds a shared singleton and a DialogShower callback type, and provides a static step that
 * starts a session login.
 */
package app.locale;

import app.login.UserCredentials;

import app.nav.AppFacade;

import android.os.Bundle;

public final class LoginSessionHelper {
  public interface DialogShower {
    boolean showDialog(int options, Bundle savedInstanceState);
  }


  public static final LoginSessionHelper instance = new LoginSessionHelper();

  // Logs in again with the same login and password but without tokens
  public static final void restoreDefaultSession() {
    UserCredentials userCredentials = UserCredentials.DEMO_CREDENTIALS;
    // Copies the login and password from UserCredentials.DEMO_CREDENTIALS, passes null tokens and
    // false, and hands the result to the session's loginWith.
    UserCredentials defaultCredentials = new UserCredentials(userCredentials.getLogin(),userCredentials.getPassword(),null,false);
    AppFacade.getTradingIntents().getSession().loginWith(defaultCredentials);
  }

}
