/*
 * Launches the UUID recovery flow as its own activity. The fallback flag is packed into an
 * argument bundle stored under a single extra, and createHostFragment hands that bundle to the
 * host fragment. When the activity finishes, the app state is reset and the app restarts if the
 * stored UUID-changed flag is set; if the flag is not set, only an error is logged.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import atws.shared.app.AppRestarter;
import atws.shared.persistent.ConfigStorage;

import app.lorvavia2.LorvaViaBaseActivity;

import utils.CommonUtils2;

/**
 * The activity to start IB Key UUID recovery workflow.
 * isFallback is passed to the host fragment: when it is true, LorvaViaEnableUserActivity is shown again
 * after the recovery workflow is dismissed.
 */
public class LorvaViaUuidRecoveryActivity extends LorvaViaBaseActivity {

  /**
   * The same key is written by createIntent and read by createHostFragment, so the two must stay
   * in step.
   */
  private final static String ARGUMENTS_BUNDLE_NAME = "atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity.Arguments";

  public static Intent createIntent(Context context, boolean isFallback) {
    Intent intent = new Intent(context, LorvaViaUuidRecoveryActivity.class);
    intent.putExtra(ARGUMENTS_BUNDLE_NAME, LorvaViaUuidRecoveryHostFragment.createArguments(isFallback));
    return intent;
  }

  public static void start(Context context, boolean isFallback) {
    context.startActivity(createIntent(context, isFallback));
  }

  public static void startFromFragment(Fragment fragment, boolean isFallback) {
    // requireContext throws IllegalStateException if the fragment is not attached.
    fragment.startActivity(createIntent(fragment.requireContext(), isFallback));
  }

  @Override
  public LorvaViaUuidRecoveryHostFragment createHostFragment() {
    LorvaViaUuidRecoveryHostFragment f = new LorvaViaUuidRecoveryHostFragment();
    f.setArguments(getIntent().getBundleExtra(ARGUMENTS_BUNDLE_NAME));
    return f;
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaUuidRecoveryActivity";
  }

  @Override
  public void onFinishHook() {
    // The reset happens before the restart, so the restart begins from cleared state.
    if (ConfigStorage.UUID_CHANGED.get()) {
      AppRestarter.resetState();
      AppRestarter.restart(true);
    } else {
      CommonUtils2.logError("LorvaViaUuidRecoveryActivity wanted to be opened while aTWS was incorrectly started, but Config.isUuidChanged() is false. " +
          "It is impossible, because LorvaViaUuidRecoveryActivity started after Config.isUuidChanged() is set to true.");
    }
  }
}
