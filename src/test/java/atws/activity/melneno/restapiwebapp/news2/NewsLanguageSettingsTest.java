package atws.activity.melneno.restapiwebapp.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import app.news.SearchableNewsBase;
import atws.StartTour;
import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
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
 * Settings' Localization page, News language: the news language screen asks the session for the
 * searchable news link and loads the stand-in's page at its "languages" route (after the '#') with
 * the news' language and the account. The page's header (a pending choice in its right button)
 * makes back send that choice's code to the page; the page's successful "save" ends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsLanguageSettingsTest {

    @Test
    public void newsLanguagePageLoadsAndAnswersItsHeaderAndSave() throws Exception {
        StartTour.useWebView();
        // The expected addresses below are built from `server.getPort()`, not a fixed number, so
        // they follow whatever port `start(0)` gives.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen that `logIn` returns must be the root container, or this cast fails.
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // Advances the main looper's virtual clock by 1000 ms so that tasks posted during
            // login run.
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            // The screen the menu started is only an intent until it is built here with `setup()`
            // and `visible()`.
            Activity settings = Robolectric.buildActivity(SettingsActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            idle(500);
            // the account settings row (a web-eligible account's) comes first: the list is scrolled to its end
            StartTour.scrollToEnd(settings.getWindow().getDecorView());
            rowOf(settings, settings.getString(R.string.localization_section_title)).performClick();
            // Gives the Localization subsection time to lay out its rows before the next lookup by
            // text.
            idle(800);
            rowOf(settings, settings.getString(R.string.news_language_settings_title)).performClick();
            Intent opened = StartTour.waitForNextStart(settings);
            // Checks the class before building the screen, so a wrong row fails here rather than
            // in the cast-free build below.
            assertEquals(NewsLanguageSettingsActivity.class.getName(), opened.getComponent().getClassName());
            NewsLanguageSettingsActivity news = Robolectric.buildActivity(NewsLanguageSettingsActivity.class, opened).setup().visible().get();
            WebView web = news.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            // The record number is one past the login's screens, for example 4 after three login
            // screens.
            StartTour.record(news, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/searchable_news#/languages?"));
            // `contains` is used, so the order of `lang` and `acctId` in the query doesn't matter.
            assertTrue(url, url.contains("lang=en") && url.contains("acctId=" + StandInServer.accountOf(StandInServer.defaultUser())));

            ArrayList<View> title = new ArrayList<>();
            news.getWindow().getDecorView().findViewsWithText(title, news.getString(R.string.LANGUAGE), View.FIND_VIEWS_WITH_TEXT);
            assertTrue("its title", title.stream().anyMatch(View::isShown));

            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            // The button's `COD` is itself JSON, so it is escaped twice: once for the outer JSON
            // string and once for Java.
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"native_header\",\"data\":{\"right\":[{\"COD\":\"{\\\"action\\\":\\\"discard\\\"}\",\"TXT\":\"Cancel\"}]}}");
            idle(500);
            news.onBackPressed();
            idle(500);
            String sent = shadowOf(web).getLastEvaluatedJavascript();
            // The code reaches the page through evaluated JavaScript, which the shadow keeps as
            // its last evaluated script.
            assertTrue("back sends the header's code to the page: " + sent, sent.contains("{\"COD\":\"{\\\"action\\\":\\\"discard\\\"}\"}"));
            assertFalse("the screen stays for the page's answer", news.isFinishing());
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"save\",\"data\":{\"success\":true}}");
            idle(500);
            SearchableNewsBase subscription = ((BaseNewsFragment<?>) news.getMainFragment()).getSubscription();
            // A null back-press message after the save means back no longer routes through the
            // page.
            assertNull("saved: back has nothing more for the page", subscription.getBackPressMessage());
        } finally {
            server.stop();
        }
    }

    /**
     * `findViewsWithText` matches substrings, so the list is narrowed to shown `TextView`s whose
     * text is exactly `text`. `get(0)` throws if none is left. The walk upward stops at the direct
     * child of a `RecyclerView`, the row that handles the click, so the text must sit inside one.
     */
    static View rowOf(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !text.equals(String.valueOf(((android.widget.TextView) v).getText())));
        View row = found.get(0);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    static void idle(long ms) {
        // Runs the tasks due within `ms` of virtual time. It doesn't wait on other threads, which
        // is why the tests also use `Thread.sleep` and polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
