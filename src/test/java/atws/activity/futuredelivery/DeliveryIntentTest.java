/*
 * Runs the app's delivery intent flow end to end under Robolectric against a StandInServer. It
 * logs in, opens the settings through the main menu's CONFIG entry, taps two list rows by their
 * visible labels, and follows the started intents: first a RootContainerActivity, then
 * DeliveryIntentActivity. Every screen is built by hand from the intent the previous one started,
 * and the main looper only runs when the test idles it. The server is stopped in a finally block
 * whatever the outcome.
 */
package atws.activity.futuredelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import atws.StartTour;
import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings' Trading page offers the delivery intent; tapped, it opens the delivery intent
 * screen, whose page loads from the stand-in's link; the handshake brings the account's intent to
 * the page, and the intent the user picks on the page is kept by the stand-in and comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryIntentTest {

    @Test
    public void tradingSettingsOpenTheDeliveryIntent() throws Exception {
        StartTour.useWebView();
        // The URL check below reads the real port back through server.getPort(), so the test does
        // not depend on a fixed port.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // logIn returns the screens it went through, in order, and the last one is the main
            // container.
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // Robolectric does not launch activities on its own, so each start is taken from
            // waitForNextStart and built with buildActivity.
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Activity settings = Robolectric.buildActivity(SettingsActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Labels come from string resources, so the taps follow whatever text the build shows.
            tap(settings, settings.getString(R.string.trading_settings_title));
            tap(settings, settings.getString(R.string.delivery_intent_title));
            Intent open = StartTour.waitForNextStart(settings);
            // the app's start screen runs the parked start (RoRwSwitchLogic), which opens the screen
            assertEquals(RootContainerActivity.class.getName(), open.getComponent().getClassName());
            // Building this container runs the parked start, and the next start is then awaited
            // again on the settings screen.
            Robolectric.buildActivity(RootContainerActivity.class, open).setup();
            open = StartTour.waitForNextStart(settings);
            assertEquals(DeliveryIntentActivity.class.getName(), open.getComponent().getClassName());
            Activity delivery = Robolectric.buildActivity(DeliveryIntentActivity.class, open).setup().visible().get();
            WebView web = delivery.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            // The page must come from this server's port under /webapp/physical_delivery.
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/physical_delivery"));
            // The shadow WebView does not drive its client, so onPageFinished is called here to
            // let the page handshake run.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            // String.valueOf turns a null, before any script has run, into "null", so the check
            // cannot throw.
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"intent\":\"close\""));
            // The index continues after the login screens: settings would be +1 and this screen is
            // +2.
            StartTour.record(delivery, screens.size() + 2);
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("\"intent\":\"close\""));

            // the user picks delivery on the page: the stand-in keeps it and the page gets it back
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            // The bridge's class is not visible to the test, so sendJSON is looked up by
            // reflection and must be a public method taking a String.
            Method send = bridge.getClass().getMethod("sendJSON", String.class);
            send.invoke(bridge, "{\"action\":\"user_input\",\"data\":{\"intent\":\"deliver\"}}");
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"intent\":\"deliver\""));
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("\"intent\":\"deliver\""));
        } finally {
            server.stop();
        }
    }

    /**
     * Clicks the list row that holds exactly one shown TextView whose whole text equals text.
     * findViewsWithText also matches parts of longer texts, and the filter drops those. Every
     * match is cast to TextView, and some ancestor must be a direct child of a RecyclerView.
     */
    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !text.equals(String.valueOf(((android.widget.TextView) v).getText())));
        assertEquals(text, 1, found.size());
        View row = found.get(0);
        // Climbs to the row itself, the direct child of the RecyclerView, which is what gets
        // clicked.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls for up to 60 seconds. Each round runs 100 ms of main looper time and then sleeps 50 ms
     * of real time so server threads can progress. On timeout it returns quietly, so callers
     * assert the same condition again to fail with a message.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
