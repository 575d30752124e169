/*
 * Opens the app from a view intent sent to the launcher, carrying a push type and campaign
 * parameters, and follows the started screens to the welcome screen. It then polls until the
 * promotion sheet's web view has loaded a URL, and checks that URL. Next it rebuilds the welcome
 * activity from saved state, as a configuration change does, and counts the web pages inside each
 * restored sheet. The server runs only inside the try and is stopped in finally.
 */
package atws.activity.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import atws.StartTour;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A promotion notification's link (its push type "offers") opens the app: the welcome screen shows
 * the promotion sheet, whose web view loads the promotion page of that push type; the device turned,
 * the sheet holds that one page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionTest {

    @Test
    public void promotionLinkShowsItsPageOnTheWelcomeScreen() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // Both query values must reappear in the loaded URL, as checked below.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tws://open?push_type=offers&campaign_params=spring"))
                    .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), LauncherActivity.class));
            // follow starts the intent and adds each screen it leads to; the last one is where the
            // flow settled.
            List<Activity> screens = StartTour.follow(link, new ArrayList<>());
            Activity welcome = screens.get(screens.size() - 1);
            assertTrue("the welcome screen: " + screens, welcome instanceof WelcomeActivity);
            PromotionBottomSheetDialogFragment sheet = null;
            WebView web = null;
            // Up to 300 passes, each advancing the looper 100 ms and sleeping 50 ms; the loop ends
            // early once the web view exists and has loaded a URL. The sheet is looked up by tag
            // on each pass because it is added after the welcome screen is created.
            for (int i = 0; i < 300 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                sheet = (PromotionBottomSheetDialogFragment) ((FragmentActivity) welcome).getSupportFragmentManager().findFragmentByTag("promotion");
                // The sheet's view is null until the fragment has created it.
                web = sheet != null && sheet.getView() != null ? sheet.getView().findViewById(R.id.tws_web_view) : null;
            }
            assertNotNull("the promotion sheet", sheet);
            StartTour.record(sheet.requireDialog(), "promotion", screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            // The null check keeps the contains calls from throwing when nothing was loaded.
            assertTrue(url, url != null && url.contains("/promo/offers") && url.contains("campaign_params=spring"));

            // the device turns: the welcome screen is made again from its saved state, each promotion sheet with one page
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            // The bundle takes the saved state; pause, save, stop and destroy run in the system's
            // order for a configuration change.
            Bundle saved = new Bundle();
            system.callActivityOnPause(welcome);
            system.callActivityOnSaveInstanceState(welcome, saved);
            system.callActivityOnStop(welcome);
            system.callActivityOnDestroy(welcome);
            // setup(saved) restores the fragments from the bundle, the sheet among them, with the
            // same launching intent.
            FragmentActivity turned = Robolectric.buildActivity(WelcomeActivity.class, welcome.getIntent()).setup(saved).get();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // Each restored sheet must hold exactly one PromotionWebAppFragment among its child
            // fragments; a page added again on restore would make the count two.
            int sheets = 0;
            for (Fragment f : turned.getSupportFragmentManager().getFragments()) {
                if (f instanceof PromotionBottomSheetDialogFragment) {
                    sheets++;
                    List<Fragment> pages = f.getChildFragmentManager().getFragments();
                    assertEquals("one page in the turned sheet: " + pages, 1, pages.stream().filter(c -> c instanceof PromotionWebAppFragment).count());
                }
            }
            // Guards against the loop passing with no sheet restored at all.
            assertTrue("the promotion sheet after the turn", sheets > 0);
        } finally {
            server.stop();
        }
    }
}
