/*
 * Hosts a library web-app fragment and lets it drive every toolbar the activity has; header
 * titles, inflated action items and clearing apply to all of them alike. The static createIntent
 * puts the library tab and open mode into extras that the fragment later reads to set up its
 * subscription. Each finish call reports RESULT_OK, each resume turns keep-screen-on off, and a
 * quotes-modified extra on a new intent is forwarded to the fragment.
 */
package atws.activity.ccpcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import atws.activity.base.ToolbarHelper;
import atws.activity.melneno.WebDrivenActivity;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

public class WatchlistLibraryWebAppActivity<F extends WatchlistLibraryWebAppFragment> extends WebDrivenActivity implements ToolbarHelper {
  public static final String WATCHLIST_TAB = "atws.activity.ccp_cloud.watchlist.tab";
  public static final String WEBAPP_MODE = "atws.activity.newslistactivity.mode";

  /**
   * Only a non-null tab and a non-null mode are added. The mode is stored by its code name and
   * decoded again with ScreenOpenMode.byCodeName in the fragment.
   */
  public static Intent createIntent(Context context, WatchlistLibraryWebAppSubscription.ScreenOpenMode screenOpenMode, WatchlistToCcpStorageMgr.LibraryTab tab) {
    Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
    intent.putExtra("atws.skip_check.feature.intro", true);
    if (tab != null) {
      intent.putExtra(WATCHLIST_TAB, tab);
    }
    if (screenOpenMode != null) {
      intent.putExtra(WEBAPP_MODE, screenOpenMode.codeName());
    }
    return intent;
  }

  /**
   * Left empty, so requests to change the navigation icon have no effect in this activity.
   */
  @Override
  public void setNavDrawable(TwsToolbar.NavDefaultDrawable drawable) {}

  @Override
  public void clearToolbar() {
    List<TwsToolbar> toolbars = getToolbars();
    for(TwsToolbar toolbar: toolbars) {
      toolbar.clearItems();
    }
  }

  @Override
  public WatchlistLibraryWebAppFragment createMainFragment() {
    WatchlistLibraryWebAppFragment mainFragment = new WatchlistLibraryWebAppFragment<>();
    mainFragment.setArguments(getIntent().getExtras());
    return mainFragment;
  }

  /**
   * Only the presence of the key matters, not its value.
   */
  @Override
  public void onNewIntentHook(Intent intent) {
    super.onNewIntentHook(intent);
    final BaseBundle extras = intent != null ? intent.getExtras() : null;
    if (extras != null && extras.containsKey("atws.form.quotes.quotesPageContentModified")) {
      ((WatchlistLibraryWebAppFragment)getMainFragment()).onQuotesModified();
    }
  }

  public void clearKeepScreenOn() {
    Window window = getWindow();
    // Clears FLAG_KEEP_SCREEN_ON on the window. This runs on every resume through onResumeSetup.
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Inflates one view per toolbar, tags it and adds it with the given size and margins. The
   * returned list holds the views in toolbar order and is empty when there are no toolbars.
   */
  @Override
  public List loadItems(int layoutResId, int width, int height, int marginLeft, int marginTop, int marginRight, String tag) {
    List result = new ArrayList();
    LayoutInflater inflater = getLayoutInflater();
    for(TwsToolbar toolbar: getToolbars()) {
      View view = inflater.inflate(layoutResId, toolbar, false);
      view.setTag(tag);
      toolbar.addItem(view, width, height, marginLeft, marginTop, marginRight);
      result.add(view);
    }
    return result;
  }

  @Override
  public void onResumeSetup() {
    super.onResumeSetup();
    clearKeepScreenOn();
  }

  /**
   * Every finish call sets RESULT_OK before the activity closes.
   */
  @Override
  public void finish() {
    setResult(Activity.RESULT_OK);
    super.finish();
  }

  @Override
  public boolean hasPendingWork() {
    return false;
  }

  @Override
  public boolean isImpactApp() {
    return false;
  }

  /**
   * tabIndex is ignored; every toolbar gets the same title.
   */
  @Override
  public void setHeader(String title, int tabIndex) {
    List<TwsToolbar> toolbars = getToolbars();
    for (TwsToolbar items : toolbars) {
      items.setTitleText(title);
    }
  }


  @Override
  public String getSubscriptionName() {
    return "WatchlistLibraryWebAppActivity";
  }

}
