/*
 * Takes the app from its first screens to the login options, points the login at a second
 * StandInServer, and checks that the next login reaches only that server. Two servers run at once.
 * StartTour is pointed at the first, and the text typed into the options' FARM preference names
 * the second's port. A login that goes to the server chosen in the options is therefore recorded
 * by the second and not the first. Throughout, the last entry of the screens list is taken as the
 * screen now on top.
 */
package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.image.WelcomeActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * On the login screen, five taps on its version open the login options; the server typed there
 * (a second stand-in) is where the next login goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginOptionsTest {

    @Test
    public void serverChosenInTheOptionsTakesTheNextLogin() throws Exception {
        // Two servers run side by side so that the final assertions can tell which one received
        // the login.
        StandInServer first = StandInServer.start(0);
        StandInServer second = StandInServer.start(0);
        try {
            StartTour.useStandIn(first);
            List<Activity> screens = StartTour.tour();
            Activity welcome = screens.get(screens.size() - 1);
            // The tour may stop on the welcome screen; its trade button starts the next screen,
            // and follow is given the list so that the next line reads the login screen as its
            // last entry.
            if (welcome instanceof WelcomeActivity) {
                welcome.findViewById(R.id.tradeButton).performClick();
                StartTour.follow(StartTour.waitForNextStart(welcome), screens);
            }
            Activity login = screens.get(screens.size() - 1);
            // The repeated clicks on the companyName view are expected to start
            // LoginOptionsActivity, which the assertion after waitForNextStart checks by class
            // name.
            for (int i = 0; i < 5; i++) {
                login.findViewById(R.id.companyName).performClick();
            }
            Intent next = StartTour.waitForNextStart(login);
            assertEquals(LoginOptionsActivity.class.getName(), next.getComponent().getClassName());
            FragmentActivity options = Robolectric.buildActivity(LoginOptionsActivity.class, next).setup().visible().get();
            // The prod options fragment is found by type among the activity's fragments; if none
            // matches, fragment stays null and the click below throws.
            ProdLoginOptionsFragment fragment = null;
            for (Fragment f : options.getSupportFragmentManager().getFragments()) {
                if (f instanceof ProdLoginOptionsFragment) {
                    fragment = (ProdLoginOptionsFragment) f;
                }
            }
            fragment.findPreference("FARM").performClick();
            // Idling runs the posted work, so the preference's edit dialog fragment exists before
            // it is looked up by the tag androidx.preference uses for it.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText("standin@127.0.0.1:" + second.getPort());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The screenshot index follows the screens already toured, and finishing the options
            // returns control to the login screen for logIn.
            StartTour.record(options, screens.size() + 1);
            options.finish();

            screens = StartTour.logIn(screens, StandInServer.defaultUser(), StandInServer.defaultPassword());
            assertTrue(screens.get(screens.size() - 1) instanceof RootContainerActivity);
            // The second server must list the default user exactly once, and the first must list
            // nobody.
            assertEquals(List.of(StandInServer.defaultUser()), second.logins.loggedIn());
            assertTrue(first.logins.loggedIn().isEmpty());
        } finally {
            // Both servers are stopped even when an assertion fails.
            first.stop();
            second.stop();
        }
    }
}
