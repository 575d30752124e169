/*
 * Hosts the check-deposit flow. The static starters build an intent that carries the host
 * fragment's argument bundle, and createHostFragment reads that bundle back from the intent and
 * hands it to the new host fragment unchanged.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.lorvavia2.LorvaViaBaseActivity;

public class LorvaViaCheckActivity extends LorvaViaBaseActivity {
  public static void start(Context context, boolean createDemo) {
    context.startActivity(createIntent(context, createDemo));
  }

  public static void start(Fragment fragment, boolean createDemo) {
    Intent intent = LorvaViaCheckActivity.createIntent(fragment.requireContext(), createDemo);
    fragment.startActivity(intent);
  }

  public static Intent createIntent(Context context, boolean createDemo) {
    Intent intent = new Intent(context, LorvaViaCheckActivity.class);
    // createHostFragment must read the same extra key; with a different key getBundleExtra returns
    // null and the host fragment gets null arguments.
    intent.putExtra("atws.activity.lorvavia.depositcheck.Arguments", LorvaViaCheckHostFragment.createArguments(createDemo));
    return intent;
  }

  @Override
  public LorvaViaCheckHostFragment createHostFragment() {
    LorvaViaCheckHostFragment fragment = new LorvaViaCheckHostFragment();
    fragment.setArguments(getIntent().getBundleExtra("atws.activity.lorvavia.depositcheck.Arguments"));
    return fragment;
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaCheckActivity";
  }
}
