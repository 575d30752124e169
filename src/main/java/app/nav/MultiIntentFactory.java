/*
 * Builds four intents from a context: home, trade, market and portfolio.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface MultiIntentFactory {
  Intent createHomeIntent(Context ctx);

  Intent createTradeIntent(Context ctx);

  Intent createMarketIntent(Context ctx);

  Intent createPortfolioIntent(Context ctx);
}
