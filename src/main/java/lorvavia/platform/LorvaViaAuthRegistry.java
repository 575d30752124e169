package lorvavia.platform;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;

/**
 * Opens the authenticator's challenge screen, where a code for a login is made.
 */
public final class LorvaViaAuthRegistry {
    private LorvaViaAuthRegistry() {
    }

    public static Intent newAuthIntent(Context context) {
        return new Intent(context, LorvaViaChallengeActivity.class);
    }

    public static void startChallengeAuthFromFragment(Fragment fragment) {
        fragment.startActivity(newAuthIntent(fragment.requireContext()));
    }
}
