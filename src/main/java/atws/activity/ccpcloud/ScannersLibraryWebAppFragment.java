/*
 * Specializes the watchlist-library fragment for the scanners library: it creates the scanners
 * subscription, gives its own default title, and maps results from the quotes and scanner-edit
 * screens onto the subscription's auto-open flag. On resume it clears the pending auto-open and
 * reapplies any stored native header. Back and menu navigation go through the host's exit
 * confirmation, or are held back while the subscription blocks navigation.
 */
package atws.activity.ccpcloud;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.NavMenuHandler;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ActivityRequestCodes;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment<ScannersLibraryWebAppSubscription> {
  /**
   * Without a host activity the exit confirmation cannot be shown, so the request is only logged.
   */
  public void navigateBack() {
    BaseActivity baseActivity = getHostActivity();
    if (baseActivity != null) {
      NavMenuHandler.confirmExit(baseActivity, baseActivity.getNavMenuController());
    } else {
      CommonUtils2.logError("NewsFragment.onFinishWebApp can't send back press due activity is null");
    }
  }

  @Override
  public String getDefaultTitle() {
    return StringResources.f(R.string.SELVETRO);
  }

  @Override
  public void onResumeGuarded() {
    ScannersLibraryWebAppSubscription subscription = getSubscription();
    // The pending flag is cleared before the base resume runs, and only when auto-open is enabled.
    if (subscription.isAutoOpenEnabled()) {
      subscription.setAutoOpenPending(false);
    }

    super.onResumeGuarded();
    JSONObject nativeHeader = subscription.getNativeHeader();
    if (nativeHeader != null) {
      try {
        subscription.setNativeHeader(nativeHeader, "native_header");
      } catch (JSONException e) {
        CommonUtils2.logError("ScannersLibraryWebAppFragment.onResumeGuarded JSON error: " + e.getMessage());
      }
    }
  }

  public void updateAutoOpen(boolean status) {
    ScannersLibraryWebAppSubscription subscription = getSubscription();
    subscription.setAutoOpenEnabled(status);
  }

  @Override
  public ScannersLibraryWebAppSubscription newSubscription(BaseSubscription.SubscriptionKey key) {
    return new ScannersLibraryWebAppSubscription(key);
  }

  @Override
  public Boolean onNavMenuClick(View it) {
    // Returning false swallows the menu click while work is pending and the subscription blocks
    // navigation.
    if (hasPendingWork() && getCurrentSubscription().isNavigationBlocked()) {
      return false;
    } else {
      return super.onNavMenuClick(it);
    }
  }

  /**
   * A quotes screen that returns anything but RESULT_OK, or a scanner edit that was cancelled,
   * turns auto-open on; any other result of those two requests turns it off. Example:
   * QUOTES_FROM_SCANNER with RESULT_CANCELED gives true. The base handling still runs afterwards
   * for every request code.
   */
  @Override
  public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    if (requestCode == ActivityRequestCodes.QUOTES_FROM_SCANNER) {
      boolean auto = resultCode != Activity.RESULT_OK;
      updateAutoOpen(auto);
    } else if (requestCode == ActivityRequestCodes.SCANNERS_EDIT) {
      boolean auto = resultCode == Activity.RESULT_CANCELED;
      updateAutoOpen(auto);
    }
    super.onActivityResult2(requestCode, resultCode, data);
  }

  @Override
  public String getSubscriptionName() {
    return "ScannersLibraryWebAppFragment";
  }
}
