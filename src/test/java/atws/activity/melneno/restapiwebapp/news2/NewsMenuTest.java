/*
 * Turns on the legacy drawer through the app's preferences before login, checks that the drawer
 * shows the News, Trade worldwide and Calendar titles, then opens each item by its menu key. The
 * News and Trade worldwide items start new screens, which are built from their intents. The
 * Calendar replaces content inside the main screen, so its web view is looked up there. For News,
 * the test sends a header button and then a save through the `$app` bridge and follows the
 * subscription's pending payload. `page` waits for a web view to load and records its screen;
 * `shown` tests for visible text.
 */
package atws.activity.melneno.restapiwebapp.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import androidx.core.view.GravityCompat;
import app.news.SearchableNewsBase;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The classic menu drawer's News, Trade worldwide and Calendar items (the keys NavMenuBuilder lays out): each opens its
 * web app under its title; news and the calendar ask the session for their links and load the stand-in's pages with the
 * app's parameters (trade worldwide has no link: its subscription loads only the address of its params, which its
 * screen's intent doesn't carry); the news page's header button, sent through the bridge, waits for back until the
 * page's save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsMenuTest {

    /**
     * Record numbers, for three login screens: drawer 4, news page 5, trade worldwide 7, calendar
     * 8.
     */
    @Test
    public void drawersNewsTradeWorldwideAndCalendarLoadTheirPages() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // Written with `commit()` before login, so the value is stored before the main screen
            // and its drawer are built.
            RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit().putBoolean("SHOW_LEGACY_MENU", true).commit();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            BaseNavMenu menu = main.getDrawerMenu();
            // Passing `false` opens the drawer without animation, so it is fully open when the
            // titles are checked.
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            NewsLanguageSettingsTest.idle(1000);
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            for (int title : new int[]{R.string.NEWS, R.string.TRADE_WORLDWIDE, R.string.CALENDAR}) {
                assertTrue(main.getString(title) + " in the drawer", shown(main, main.getString(title)));
            }
            // The drawer is closed before the items are opened by key rather than by click.
            menu.getDrawerLayout().closeDrawer(GravityCompat.START, false);
            Map<String, NavMenuItem2> items = DefaultNavMenu.INSTANCE.getMenuItems(main, false);
            String port = "http://127.0.0.1:" + server.getPort() + "/webapp/";

            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(items.get("SEARCHABLE_NEWS"));
            Intent opened = StartTour.waitForNextStart(main);
            assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
            NewsActivity news = Robolectric.buildActivity(NewsActivity.class, opened).setup().visible().get();
            WebView web = page(news, screens.size() + 2);
            String url = shadowOf(web).getLastLoadedUrl();
            // The news route after '#' is checked only down to its leading "/", and the language
            // is checked in the query.
            assertTrue(url, url.startsWith(port + "searchable_news#/") && url.contains("lang=en"));
            assertTrue("its title", shown(news, news.getString(R.string.NEWS)));
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"native_header\",\"data\":{\"right\":[{\"COD\":\"{\\\"action\\\":\\\"close\\\"}\",\"TXT\":\"Close\"}]}}");
            NewsLanguageSettingsTest.idle(500);
            SearchableNewsBase subscription = ((BaseNewsFragment<?>) news.getMainFragment()).getSubscription();
            // After the header message, the button's code is held as a pending payload until the
            // page answers.
            assertTrue("the header's button waits for back", subscription.hasPendingPayload());
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"save\",\"data\":{\"success\":true}}");
            NewsLanguageSettingsTest.idle(500);
            // The page's successful save clears the pending payload.
            assertFalse("the page's save ends it", subscription.hasPendingPayload());

            Thread.sleep(600);
            main.getCurrentNavMenu().handleNavTarget(items.get("TRADE_WORLDWIDE"));
            opened = StartTour.waitForNextStart(main);
            assertEquals(TradeWorldwideActivity.class.getName(), opened.getComponent().getClassName());
            // Only the title is checked for this screen; no page load is awaited and no address is
            // asserted.
            Activity worldwide = Robolectric.buildActivity(TradeWorldwideActivity.class, opened).setup().visible().get();
            NewsLanguageSettingsTest.idle(500);
            StartTour.record(worldwide, screens.size() + 4);
            assertTrue("its title", shown(worldwide, worldwide.getString(R.string.TRADE_WORLDWIDE)));
            // Finished before the calendar is opened from the main screen.
            worldwide.finish();

            Thread.sleep(600);
            main.getCurrentNavMenu().handleNavTarget(items.get("CALENDAR"));
            NewsLanguageSettingsTest.idle(1500); // the main screen shows the calendar in place
            // No new screen is awaited here; `page` reads the web view from the main screen
            // itself.
            url = shadowOf(page(main, screens.size() + 5)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(port + "calendar?") && url.contains("acctId=" + StandInServer.accountOf(StandInServer.defaultUser())));
            assertTrue("its title", shown(main, main.getString(R.string.CALENDAR)));
        } finally {
            server.stop();
        }
    }

    /**
     * `waitForPage` must finish before `record`, so the recorded screen shows the loaded page.
     */
    private static WebView page(Activity screen, int number) throws Exception {
        WebView web = screen.findViewById(R.id.tws_web_view);
        StartTour.waitForPage(web);
        StartTour.record(screen, number);
        return web;
    }

    private static boolean shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Matches substrings and counts only views that are shown, so a hidden copy of the text
        // doesn't count.
        return found.stream().anyMatch(View::isShown);
    }
}
