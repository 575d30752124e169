package atws.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.core.view.GravityCompat;
import atws.StartTour;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppActivity;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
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
 * The classic menu drawer's header shows the account; its web apps (keys NavMenuBuilder lays out), for a session offered the financial lens (92), the
 * impact dashboard (84) and the chat assistant (38): Help's getting_started_faq opens the FAQ screen, whose page
 * (the misc-URL service's FAQ base) is signed on through the SSO service; Fin lens and Lens load the stand-in's financial_lens and
 * impact_dashboard pages with the app's parameters, IBot the app's own assistant page. The financial lens page's
 * "open_contract" through the $app bridge opens the picked contract's details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerWebAppsTest {

    @Test
    public void drawersLensesAndBotLoadTheirPages() throws Exception {
        System.setProperty("standin.features", "38,84,92");
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit().putBoolean("SHOW_LEGACY_MENU", true).commit();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            BaseNavMenu menu = main.getDrawerMenu();
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            idle(1000);
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            // its header: the account, whose code, the same as its name, doesn't stand twice
            assertEquals(StandInServer.accountOf(StandInServer.defaultUser()), ((android.widget.TextView) main.findViewById(R.id.account_text)).getText().toString());
            assertEquals("", ((android.widget.TextView) main.findViewById(R.id.account_type_text)).getText().toString());
            for (int title : new int[]{R.string.FIN_LENS, R.string.IMPACT_LENS, R.string.IBOT}) {
                assertTrue(main.getString(title) + " in the drawer", shown(main, main.getString(title)));
            }
            // Help: the session's help links; the link getting_started_faq opens the FAQ screen under its name
            View decor = main.getWindow().getDecorView();
            // the app rebuilds the drawer's rows now and then (closing its sections): Help is opened again until its links show
            StartTour.waitFor(() -> layOut(decor) && (tap(decor, "getting_started_faq") || openHelp(menu)));
            Intent faq = StartTour.waitForNextStart(main);
            assertEquals(FAQWebAppActivity.class.getName(), faq.getComponent().getClassName());
            FAQWebAppActivity help = Robolectric.buildActivity(FAQWebAppActivity.class, faq).setup().visible().get();
            WebView faqPage = help.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(faqPage);
            idle(500);
            StartTour.record(help, screens.size() + 2);
            assertEquals("get_started_with_android", help.loadInitData().getRelUrl());
            assertTrue("its title", shown(help, "getting_started_faq"));
            // its page, the misc-URL service's FAQ base and the page's name, signed on through the SSO service
            String base = "http://127.0.0.1:" + server.getPort() + "/webapp/";
            assertTrue(shadowOf(faqPage).getLastLoadedUrl(), shadowOf(faqPage).getLastLoadedUrl().startsWith(base + "faq_tag/get_started_with_android?"));
            assertTrue(StartTour.signedOnPage(faqPage).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            help.finish();
            menu.getDrawerLayout().closeDrawer(GravityCompat.START, false);
            Map<String, NavMenuItem2> items = DefaultNavMenu.INSTANCE.getMenuItems(main, false);
            Object[][] apps = {{"FIN_LENS", SolvaLixWebAppActivity.class, base + "financial_lens"},
                    {"IMPACT_LENS", ImpLensWebActivity.class, base + "impact_dashboard"},
                    {"IB_BOT", IBBotActivity.class, "file:///android_asset/index.html"}};
            for (int i = 0; i < apps.length; i++) {
                Thread.sleep(600); // the app drops a second start of a screen within half a second
                main.getCurrentNavMenu().handleNavTarget(items.get((String) apps[i][0]));
                Intent opened = StartTour.waitForNextStart(main);
                assertEquals(((Class<?>) apps[i][1]).getName(), opened.getComponent().getClassName());
                Activity app = Robolectric.buildActivity(((Class<? extends Activity>) apps[i][1]), opened).setup().visible().get();
                WebView web = app.findViewById(R.id.tws_web_view);
                StartTour.waitForPage(web);
                idle(500);
                StartTour.record(app, screens.size() + 3 + i);
                String url = shadowOf(web).getLastLoadedUrl();
                assertTrue(url, url.startsWith((String) apps[i][2]) && (i == 2 || url.contains("lang=en")));
                if (i == 0) {
                    // the financial lens page picks a contract ("open_contract"): its details open for it
                    Object bridge = shadowOf(web).getJavascriptInterface("$app");
                    bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                            "{\"action\":\"open_contract\",\"data\":{\"conidEx\":\"265598@NASDAQ\"}}");
                    Intent details = StartTour.waitForNextStart(app);
                    assertTrue(String.valueOf(details), details.getComponent().getClassName().contains("ContractDetails"));
                    Activity contract = Robolectric.buildActivity(Class.forName(details.getComponent().getClassName()).asSubclass(Activity.class), details).setup().visible().get();
                    StartTour.waitFor(() -> shown(contract, "AAPL"));
                    StartTour.record(contract, screens.size() + 6);
                    assertTrue("the picked contract's details", shown(contract, "AAPL"));
                    contract.finish();
                }
                app.finish();
            }
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    private static boolean shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    /** Clicks the view that shows the text, or the first clickable view holding it. */
    private static boolean tap(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (tap(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the drawer's Help section unless a section is open; false. */
    private static boolean openHelp(BaseNavMenu menu) {
        if (((atws.shared.ui.SelectableAdapter) menu.recyclerView.getAdapter()).getSelectedPositions() == null) {
            for (int i = 0; i < menu.recyclerView.getChildCount(); i++) {
                View title = menu.recyclerView.getChildAt(i).findViewById(R.id.nav_text);
                if (title instanceof android.widget.TextView && menu.recyclerView.getContext().getString(R.string.HELP).contentEquals(((android.widget.TextView) title).getText())) {
                    menu.recyclerView.getChildAt(i).performClick();
                }
            }
        }
        return false;
    }

    /** Lays the screen out as a phone's, as the pictures are: the drawer's rows get their positions. */
    private static boolean layOut(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return true;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
