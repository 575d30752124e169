package atws.activity.homepage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * After login the app downloads the web apps' descriptors (webapps.json) from the session; the
 * menu's home page item then loads the home web app that the descriptors name, and the page's ask
 * for the account's top positions comes back from the session through the bridge. The page's header
 * that opens its shortcuts configuration titles the screen with the page's title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomepageWebAppTest {

    @Test
    public void homePageLoadsFromTheDescriptors() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity root = screens.get(screens.size() - 1);
            NavMenuItem2 item = DefaultNavMenu.INSTANCE.getMenuItems(root, false).get("HOMEPAGE");
            assertNotNull("the menu offers the home page", item);
            Intent open = new Intent(root, RootContainerActivity.class).putExtras(item.getIntent().getExtras())
                    .putExtra("atws.root.fragment", item.getActivityClass());
            Activity home = StartTour.follow(open, new ArrayList<>()).get(0);
            WebView web = home.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/home?acctId=" + StandInServer.accountOf(StandInServer.defaultUser())));
            shadowOf(web).getWebViewClient().onPageFinished(web, url);

            // the page asks for the account's top positions: the session computes them and the page gets them
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"get_top_positions\"}");
            for (long end = System.currentTimeMillis() + 60_000; !sent(web).contains("\"positions\":[{") && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            StartTour.record(home, screens.size() + 1);
            assertTrue(sent(web), sent(web).contains("\"action\":\"get_top_positions\"") && sent(web).contains("\"marketValue\":"));

            // the page's header opens its shortcuts configuration with a title: the home screen's toolbar shows it
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"native_header\",\"data\":{\"title\":\"Edit shortcuts\",\"config_page\":true}}");
            TextView title = (TextView) ((BaseActivity) home).getToolbar().getTitleView();
            StartTour.waitFor(() -> "Edit shortcuts".equals(title.getText().toString()));
            StartTour.record(home, screens.size() + 2);
            assertTrue("the shortcuts configuration's title", title.isShown() && "Edit shortcuts".equals(title.getText().toString()));
        } finally {
            server.stop();
        }
    }

    private static String sent(WebView web) {
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }
}
