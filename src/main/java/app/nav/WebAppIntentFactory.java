/*
 * Builds web-app intents from WebAppParams and single-sign-on intents from an SsoAction.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

import atws.shared.web.WebAppParams;
import ssoserver.SsoAction;

public interface WebAppIntentFactory {
  Intent createWebAppIntent(Context ctx, WebAppParams request);

  Intent createSsoIntent(Context ctx, SsoAction action);
}
