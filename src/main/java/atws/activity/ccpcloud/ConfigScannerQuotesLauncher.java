/*
 * Defers opening the quotes screen for a scanner result until an activity is available, and opens
 * it only when the owning library subscription was opened from configuration. When no intent can
 * be built, the subscription shows the empty-result message instead.
 */
package atws.activity.ccpcloud;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.util.ActivityRequestCodes;

import scanner.ScannerRequest;

public class ConfigScannerQuotesLauncher extends StateBoundSubscription.DeferredState {

  public final WatchlistLibraryWebAppSubscription subscription;
  public final ScannerRequest scannerRequest;

  public ConfigScannerQuotesLauncher(WatchlistLibraryWebAppSubscription subscription, ScannerRequest scannerRequest) {
    // the deferred state is bound to the owning subscription
    subscription.super();
    this.subscription = subscription;
    this.scannerRequest = scannerRequest;
  }

  @Override
  public void performAction(Activity activity) {
    BaseActivity baseActivity = (BaseActivity) activity;
    launch(baseActivity);
  }

  /**
   * Other open modes skip the launch but still reach clearCurrent, so this deferred state is
   * released whether or not a screen opened.
   */
  public void launch(BaseActivity context) {
    WatchlistLibraryWebAppSubscription.ScreenOpenMode mode = WatchlistLibraryWebAppSubscription.getScreenOpenMode(subscription);
    if (mode == WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION) {
      Intent intent = QuotesFromScannerActivity.buildIntent(context, scannerRequest, true);
      if (intent != null) {
        context.startActivityForResult(intent, ActivityRequestCodes.QUOTES_FROM_SCANNER);
      } else {
        subscription.showMessage(StringResources.f(R.string.SCANNER_RESULT_IS_EMPTY), false);
      }
    }
    clearCurrent();
  }
}
