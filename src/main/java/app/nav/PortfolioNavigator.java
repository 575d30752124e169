/*
 * Opens portfolio pages by PortfolioPageNames: it gives the portfolio class, a page's intent and
 * arguments, and whether a page is supported.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.portfolio.PortfolioPageNames;

public interface PortfolioNavigator {
  Class getPortfolioClass();

  Intent createPortfolioPageIntent(Context ctx, PortfolioPageNames page);

  boolean isPortfolioPageSupported(PortfolioPageNames page);

  Bundle getPortfolioPageArgs(PortfolioPageNames page);
}
