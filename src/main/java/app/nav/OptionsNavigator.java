/*
 * Option-chain navigation: it exposes the options and options-detail classes and builds their
 * intents from chain parameters. Other intents open the legacy web-app start, the wizard filter
 * built from OptionsWizardParams, and a quote for a selected contract under a tag.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

import atws.shared.options.OptionsUtils;
import atws.shared.options.OptionsWizardParams;
import app.contract.selection.ContractSelectedParcelable;

public interface OptionsNavigator {
  Class getOptionsClass();

  Class getOptionsDetailClass();

  Intent createOptionsIntent(Context ctx, OptionsUtils.ChainParams params);

  Intent createOptionsAltIntent(Context ctx, OptionsUtils.WebAppStartParams legacyParams);

  Intent createOptionsDetailIntent(Context ctx, OptionsUtils.ChainParams params);

  Intent createOptionsFilterIntent(Context ctx, OptionsWizardParams params);

  Intent createOptionsQuoteIntent(Context ctx, ContractSelectedParcelable contract, String tag);
}
