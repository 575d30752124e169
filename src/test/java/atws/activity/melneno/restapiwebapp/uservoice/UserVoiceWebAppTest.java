package atws.activity.melneno.restapiwebapp.uservoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Help and feedback's Request a feature opens the feature request page: the screen asks the session
 * for the feedback link and loads the stand-in's page at its userVoice address with the app's
 * client version; the page's header (a close button on its left) through the $app bridge turns
 * the screen's back arrow into a close button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserVoiceWebAppTest {

    @Test
    public void requestAFeatureLoadsThePageAndTakesItsHeader() throws Exception {
        StartTour.useWebView();
        // The real port is read back through getPort for the URL check; the finally block stops
        // the server whether or not an assertion fails.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen of the login tour must be the main screen; the cast fails at once if
            // the tour ends elsewhere.
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // Runs the main-looper tasks queued during login for a simulated second before the
            // menu is used.
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("HELP_AND_FEEDBACK"));
            Intent open = StartTour.waitForNextStart(main);
            // Robolectric does not launch started activities itself, so the help screen is built
            // from the intent's component class and taken through its lifecycle until it is
            // visible.
            Activity help = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                    .setup().visible().get();
            idle(500);
            StartTour.record(help, screens.size() + 1);
            ArrayList<View> found = new ArrayList<>();
            help.getWindow().getDecorView().findViewsWithText(found, help.getString(R.string.REQUEST_A_FEATURE), View.FIND_VIEWS_WITH_TEXT);
            // Only a shown match is kept, so a hidden copy of the text elsewhere in the window
            // can't be picked first; if none is shown, get(0) throws.
            found.removeIf(v -> !v.isShown());
            View row = found.get(0);
            // The click goes to the RecyclerView's direct child, the whole row, not to the matched
            // text view inside it; the cast throws if no RecyclerView is above the match.
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            Intent opened = StartTour.waitForNextStart(help);
            assertEquals(UserVoiceActivity.class.getName(), opened.getComponent().getClassName());
            UserVoiceActivity page = Robolectric.buildActivity(UserVoiceActivity.class, opened).setup().visible().get();
            WebView web = page.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(page, screens.size() + 2);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/feedback/userVoice?"));
            // The version parameter is accepted with its slashes encoded or plain.
            assertTrue(url, url.contains("clientVersion=Android%2FProd%2F") || url.contains("clientVersion=Android/Prod/"));

            TwsToolbar toolbar = page.getToolbar();
            // Before the header message the navigation must not already be the close icon, so the
            // final assertion proves the change.
            assertNotEquals(TwsToolbar.NavDefaultDrawable.CLOSE, toolbar.getNavigationType());
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            // The bridge's class isn't named here, so sendJSON is looked up and invoked by
            // reflection with a native_header message whose left side holds one close item.
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"native_header\",\"data\":{\"left\":[{\"COD\":\"close\",\"TXT\":\"\",\"ICN\":\"close\"}]}}");
            idle(500);
            assertEquals(TwsToolbar.NavDefaultDrawable.CLOSE, toolbar.getNavigationType());
        } finally {
            server.stop();
        }
    }

    /**
     * Advances the main looper's clock by the given milliseconds, running every task due in that
     * span; the test thread itself does not sleep.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
