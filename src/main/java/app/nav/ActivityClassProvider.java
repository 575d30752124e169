package app.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.shared.web.WebAppParams;

/** Provides activity classes and intents */
public interface ActivityClassProvider {

  Class getHomeClass();

  Class getTradeClass();

  Class getMainClass();

  /**
   * The screen the app opens after startup: the login screen while no session is active, the main
   * container once logged in.
   */
  Class getMainActivityClass();

  Class getXmlClass();

  Class getInfoClass();

  Class getUserClass();

  Class getChartClass();

  Class getLoginClass();

  Class getWebClass();

  Class getExtrasClass();

  Class getAccountClass();

  Class getOptionClass();

  /**
   * Same as getModeClass(false). Implementations only need to override this when the default
   * screen differs from the non-debug mode class.
   */
  default Class getDefaultScreenClass() {
    return getModeClass(false);
  }

  Class getSettingsClass();

  /**
   * false yields the default screen class. true selects the class used in debug mode.
   */
  Class getModeClass(boolean debug);

  Class getBlotterClass();

  Class getCalendarClass();

  Class getWatchlistClass();

  Class getNewsClass();

  Class getRatesClass();

  Class getVoteClass();

  Class getLanguageClass();

  Class getUpgradeClass();

  Class getDocumentsClass();

  Class getZoomClass();

  Class getEventsClass();

  Class getPortfolioClass();

  Class getLinkClass();

  Class getIndexClass();

  Class getStockClass();

  Class getVideoClass();

  Class getYieldClass();

  Class getZoneClass();

  Class getBrowserClass();

  Class getOrdersClass();

  Class getQuotesClass();

  Class getGraphClass();

  Class getEditClass();

  Class getHoldingsClass();

  Class getQueryClass();

  Class getKycClass();

  Class getTransferClass();

  Class getFeedClass();

  Class getFundClass();

  Class getExecutionClass();

  Class getDividendClass();

  Class getCommissionClass();

  Class getDepositClass();

  Class getMarginClass();

  Class getPaymentClass();

  Class getKeyboardClass();

  Class getAuthClass();

  Intent createHelpIntent(Context ctx);

  Intent createSearchIntent(Context ctx, String quoteId, String token, String recordId, String currency);

  Intent createYieldIntent(Context ctx);

  Intent createDeepLinkIntent(Context ctx, Uri uri);

  Intent createWebIntent(Context ctx, WebAppParams params);

  Intent createLogoutIntent(Context ctx);

  /**
   * Takes an Activity rather than a Context, unlike the other intent builders here.
   */
  Intent createUriIntent(Activity ctx, Uri uri);
}
