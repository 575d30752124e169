/*
 * Starts the card pre-authentication screen. The static helpers put the pre-title and mode into an
 * arguments bundle, and createHostFragment reads that bundle back into the host fragment. The
 * launch helpers always use FULL_MODE; only createIntentWithMode takes another mode.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;

import app.lorvavia2.LorvaViaBaseActivity;

/**
 * Activity hosting the IB Key card pre-authentication flow.
 */
public class LorvaViaCardPreAuthActivity extends LorvaViaBaseActivity {
    public static Intent createIntent(Context context, String preTitle) {
        return createIntentWithMode(context, preTitle, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.FULL_MODE);
    }

    /**
     * Creates the launch intent with the given mode.
     */
    public static Intent createIntentWithMode(
            Context context,
            String preTitle,
            LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode mode)
    {
        Intent intent = new Intent(context, LorvaViaCardPreAuthActivity.class);
        // The extra key must match the one read in createHostFragment, or the host fragment gets
        // no arguments.
        intent.putExtra("atws.activity.lorvavia.debitcard.Arguments", LorvaViaCardPreAuthHostFragment.createArguments(preTitle, mode));
        return intent;
    }

    /**
     * Launches the pre-auth without a custom pre-title.
     */
    public static void launch(Context context) {
        // Chain: launch to launchWithName to createIntent to createIntentWithMode with FULL_MODE.
        launchWithName(context, null);
    }

    /**
     * Launches the pre-auth with the given custom pre-title.
     */
    public static void launchWithName(Context context, String preTitle) {
        context.startActivity(createIntent(context, preTitle));
    }

    @Override
    public LorvaViaCardPreAuthHostFragment createHostFragment() {
        LorvaViaCardPreAuthHostFragment fragment = new LorvaViaCardPreAuthHostFragment();
        fragment.setArguments(getIntent().getBundleExtra("atws.activity.lorvavia.debitcard.Arguments"));
        return fragment;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPreAuthActivity";
    }
}
