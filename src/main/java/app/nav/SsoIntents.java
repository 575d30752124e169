package app.nav;

import android.content.Context;
import android.content.Intent;

/**
 * Intents of the lens web app: its start screen, and as the alternate its financial-preference
 * settings (the lens factory's Lens.FIN settings screen).
 */
public class SsoIntents implements ContextIntentFactory {
  public final MultiIntentFactory lensFactory;

  public SsoIntents(MultiIntentFactory lensFactory) {
    this.lensFactory = lensFactory;
  }

  @Override
  public Intent createIntent(Context ctx) {
    return lensFactory.createHomeIntent(ctx);
  }

  public Intent createAlternateIntent(Context ctx) {
    return lensFactory.createPortfolioIntent(ctx);
  }
}
