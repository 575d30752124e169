/*
 * Builds the combo screen intent for a contract (conId, exchange, symbol, currency, secType) or
 * the combo web-app intent for a startup mode.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

import atws.shared.options.OptionsUtils;

public interface OptionsIntentFactory {
  Intent createComboIntent(Context ctx, int conId, String exchange, String symbol, String currency, String secType);

  Intent createComboWebAppIntent(Context ctx, OptionsUtils.ComboWebAppStartupMode mode);
}
