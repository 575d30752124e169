/*
 * Puts LorvaViaEntryPointFragment into a holder, reusing the instance restored under its tag, and
 * listens to its clicks. The primary, sell and key app entries open the landing activity, and help
 * opens the FAQ for its tag. unregisterReceiver2 detaches the listener, after which onResume stops
 * resetting the mask.
 */
package atws.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.shared.activity.login.LorvaViaEntryPointFragment;
import atws.shared.util.LinksUtils2;

import utils.CommonUtils2;

/**
 * Places the second-factor entry point (LorvaViaEntryPointFragment) in the given holder of a
 * welcome screen and receives its clicks: the entries open the second-factor landing, help opens
 * its FAQ page.
 */
public class LorvaViaEntryPointController implements LorvaViaEntryPointFragment.Listener {

    /**
     * The tag under which the fragment is placed and found again after a restore.
     */
    public static final String FRAGMENT_TAG = "LorvaViaEntryPointFragment";
    public static final String HELP_FAQ_TAG = "mobile_second_factor";

    /** The primary entry and help: bits 1 and 4 of the fragment's mask. */
    public static final int VISIBLE_ENTRIES = 1 | 4;

    public final Context context;
    public final LorvaViaEntryPointFragment fragment;
    /**
     * True from construction until unregisterReceiver2, which runs its body only once.
     */
    public boolean registered;

    public LorvaViaEntryPointController(Bundle savedInstanceState, Context context, FragmentManager fragmentManager, int holderId) {
        this.context = context;
        // The manager is searched only when there is saved state; otherwise a new fragment always
        // replaces the holder's content.
        Fragment existing = savedInstanceState != null ? fragmentManager.findFragmentByTag(FRAGMENT_TAG) : null;
        if (existing instanceof LorvaViaEntryPointFragment) {
            fragment = (LorvaViaEntryPointFragment) existing;
        } else {
            fragment = new LorvaViaEntryPointFragment();
            // commitNow adds the fragment at once, so the setters below act on an attached
            // fragment.
            fragmentManager.beginTransaction().replace(holderId, fragment, FRAGMENT_TAG).commitNow();
        }
        fragment.setVisibilityMask(VISIBLE_ENTRIES);
        fragment.setListener(this);
        registered = true;
    }

    public void onResume() {
        // Puts back the visibility mask on each resume while registered.
        if (registered) {
            fragment.setVisibilityMask(VISIBLE_ENTRIES);
        }
    }

    /**
     * The clicks of the entry point no longer reach this controller.
     */
    public void unregisterReceiver2() {
        if (registered) {
            registered = false;
            fragment.setListener(null);
        }
    }

    public void openLanding() {
        Intent intent = new Intent(context, LorvaViaLandingActivity.class);
        // A context that is not an Activity needs a new task to start the landing.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onPrimaryClick() {
        openLanding();
    }

    @Override
    public void onSellClick() {
        openLanding();
    }

    @Override
    public void onKeyAppClick() {
        openLanding();
    }

    @Override
    public void onHelpClick() {
        CommonUtils2.logWithFlag("Second factor entry point: help", true);
        LinksUtils2.openFaqForTag(HELP_FAQ_TAG, null);
    }
}
