/*
 * Opens a direct-debit app link as a fresh start and follows it through login to the direct-debit
 * screen. The link is first resolved against the manifest's filters, and the one activity found is
 * set as the intent's component. After login, the direct-debit screen is taken from the screens
 * reached, or from the next activity the application starts. The test checks the link's request
 * ID, account and type in that screen's arguments. It also checks that a visible view shows the
 * PIN title.
 */
package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.image.WelcomeActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.util.DirectDebitUtils;
import backend.StandInServer;

/**
 * A link to a direct-debit request of an account, opened on a device where the app is not running:
 * the manifest's app-link filter takes it to the launcher, which goes to the login screen (the link
 * needs a login, so the welcome screen is skipped); once logged in, the main screen opens the
 * direct-debit screen for the link's request and account, which asks for the authenticator's PIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {

    @Test
    public void directDebitLinkOpensTheRequestAfterLogin() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            Application app = RuntimeEnvironment.getApplication();
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            // The query carries request_id 77, the default user's account and type DD, which are
            // read back from the screen's arguments below.
            Intent link = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.broker.example/en/lorvavia/dd/request?request_id=77&account=" + account + "&type=DD"));
            // Resolution goes through the package manager, so this checks the manifest's filters
            // and not only the launcher's handling.
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link, 0);
            assertEquals(1, handlers.size());
            assertEquals(LauncherActivity.class.getName(), handlers.get(0).activityInfo.name);
            // Setting the component makes the intent explicit, so follow starts exactly the
            // activity that was resolved.
            link.setComponent(new ComponentName(app, handlers.get(0).activityInfo.name));

            // A new list is passed because no screen exists yet on this start.
            List<Activity> screens = StartTour.follow(link, new ArrayList<>());
            Activity login = screens.get(screens.size() - 1);
            assertEquals(FullAccessLoginActivity.class, login.getClass());
            assertFalse("no welcome screen: " + screens, screens.stream().anyMatch(a -> a instanceof WelcomeActivity));
            StartTour.logIn(screens, StandInServer.defaultUser(), StandInServer.defaultPassword());
            // When login alone did not reach the direct-debit screen, the next activity started on
            // the application is followed. A one-element array holds it because the lambda can
            // only capture an effectively final variable.
            if (screens.stream().noneMatch(a -> a instanceof LorvaViaDdActivity)) {
                Intent[] next = new Intent[1];
                StartTour.waitFor(() -> (next[0] = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()) != null);
                StartTour.follow(next[0], screens, StartTour.OPEN_MS);
            }

            assertTrue("the main screen: " + screens, screens.stream().anyMatch(a -> a instanceof RootContainerActivity));
            // the login's router starts the main screen after the login opened the request
            Activity dd = screens.stream().filter(a -> a instanceof LorvaViaDdActivity).reduce((a, b) -> b).orElse(screens.get(screens.size() - 1));
            assertEquals(LorvaViaDdActivity.class, dd.getClass());
            DirectDebitUtils.DirectDebitData request = DirectDebitUtils.getTransactionData(
                    dd.getIntent().getBundleExtra("atws.activity.lorvavia.directdebit.Arguments"));
            // The three fields are joined as "77 <account> DD" to be checked in one comparison.
            assertEquals("77 " + account + " DD", request.getRequestId() + " " + request.getAccount() + " " + request.getType());
            StartTour.record(dd, screens.size() + 1);
            assertTrue("asks for the PIN", shows(dd.getWindow().getDecorView(), dd.getString(R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE)));
        } finally {
            server.stop();
        }
    }

    /**
     * Searches depth-first and stops at the first TextView whose text matches. Any view that is
     * not VISIBLE ends the search of its whole subtree, so text under a hidden parent never
     * counts.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters only, so styled text with the same characters still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
