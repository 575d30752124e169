package atws.impact.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.buildinfo.AppBuildConfig;
import app.impact.menu.ImpactMenuFactory;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import atws.impact.lens.imp.ImpactImpLensWebAppActivity;
import atws.impact.portfolio.ia.OpenIAActivity;
import atws.impact.setting.ImpactSettingsActivity;
import atws.shared.web.WebAppParams;
import backend.StandInServer;
import control.AppType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import utils.FeaturesHelper;

/**
 * The second flavour's lens web apps: after login the main screen opens the impact dashboard
 * (the lens web app), which loads the stand-in's impact_dashboard page; the settings' Financial
 * preferences opens the financial lens' settings page (its settings route) under its title; with the
 * EXPLORE2 feature on, the menu's Explore shows the second explore page at the link of the web-app
 * descriptors, whose header titles the screen. The dashboard's link to open an advisor account (an SSO link)
 * opens that page, which its close button closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactLensWebAppsTest {

    @Test
    public void dashboardAndLensSettingsLoadTheirPages() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            Activity dashboard = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
                dashboard = a instanceof ImpactImpLensWebAppActivity ? a : dashboard;
            }
            assertNotNull("the main screen opens the dashboard", dashboard);
            String base = "http://127.0.0.1:" + server.getPort() + "/webapp/";
            WebView web = dashboard.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + "impact_dashboard?") && url.contains("lang=en"));
            // the page's link to open an advisor account (an SSO link) opens, through the start screen, the
            // advisor account page for its action; its close button closes it
            Uri link = Uri.parse("sso://action=IMPACT_IB_TO_IA");
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                public Uri getUrl() { return link; }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            }));
            Activity iaStart = Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(dashboard)).setup().visible().get();
            Intent ia = StartTour.waitForNextStart(iaStart);
            assertEquals(OpenIAActivity.class.getName(), ia.getComponent().getClassName());
            assertEquals("IMPACT_IB_TO_IA", ((WebAppParams) ia.getParcelableExtra("atws.activity.webapp.url.data")).getSsoAction().getAction());
            Activity openIa = Robolectric.buildActivity(OpenIAActivity.class, ia).setup().visible().get();
            idle(500);
            StartTour.record(openIa, screens.size() + 4);
            View close = openIa.findViewById(R.id.ia_close_button);
            assertTrue("its close button", close.isShown());
            close.performClick();
            assertTrue("closed", openIa.isFinishing());

            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Activity settings = Robolectric.buildActivity(ImpactSettingsActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            idle(500);
            RecyclerView list = settings.findViewById(R.id.settings);
            View row = null;
            for (int i = 0; i < 10 && (row = row(settings, settings.getString(R.string.financial_preferences_title))) == null; i++) {
                list.scrollBy(0, 400);
                idle(200);
            }
            StartTour.record(settings, screens.size() + 1);
            assertNotNull("the settings offer the financial preferences", row);
            row.performClick();
            Intent open = StartTour.waitForNextStart(settings);
            assertEquals(ImpactLensSettingsWebAppActivity.class.getName(), open.getComponent().getClassName());
            Activity lens = Robolectric.buildActivity(ImpactLensSettingsWebAppActivity.class, open).setup().visible().get();
            web = lens.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(lens, screens.size() + 2);
            url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + "financial_lens/settings?") && url.contains("lang=en"));
            ArrayList<View> title = new ArrayList<>();
            lens.getWindow().getDecorView().findViewsWithText(title, lens.getString(R.string.FIN_LENS), View.FIND_VIEWS_WITH_TEXT);
            assertTrue("its title", title.stream().anyMatch(View::isShown));

            // with the EXPLORE2 feature on, the menu's Explore shows the second explore page at the link of the
            // web-app descriptors; the page's header titles the screen through the bridge
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject("{\"features\":[{\"id\":\"EXPLORE2\",\"state\":1}]}"));
            NavMenuItem2 item = ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("IMPACT_MENU_ITEM_EXPLORE");
            Activity explore = StartTour.follow(new Intent(main, RootContainerActivity.class).putExtras(item.getIntent().getExtras())
                    .putExtra("atws.root.fragment", item.getActivityClass()), new ArrayList<>()).get(0);
            idle(1000);
            web = explore.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + "gt_explore"));
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"native_header\",\"data\":{\"title\":\"Sustainable funds\"}}");
            idle(1000);
            StartTour.record(explore, screens.size() + 3);
            title.clear();
            explore.getWindow().getDecorView().findViewsWithText(title, "Sustainable funds", View.FIND_VIEWS_WITH_TEXT);
            assertTrue("the page's title", title.stream().anyMatch(View::isShown));
        } finally {
            server.stop();
        }
    }

    /** The shown row of the settings list whose title is the text, null when none. */
    static View row(Activity settings, String text) {
        RecyclerView list = settings.findViewById(R.id.settings);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean has(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
