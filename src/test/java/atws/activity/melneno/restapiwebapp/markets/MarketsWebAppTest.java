package atws.activity.melneno.restapiwebapp.markets;

import static org.junit.Assert.assertEquals;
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
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * After login the menu's Markets item, hosted in the root screen as NavMenuHandler.startRootContainer
 * wraps it, asks the session for the web app's link, builds the page address with the app's own
 * parameters and loads the stand-in's page in its web view; the page's "ready" message posted
 * through the $app bridge reaches the app, which takes the loading sign away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketsWebAppTest {

    @Test
    public void marketsPageLoadsFromTheStandInAndTalksBack() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity root = screens.get(screens.size() - 1);
            NavMenuItem2 item = DefaultNavMenu.INSTANCE.getMenuItems(root, false).get("MARKETS");
            Intent open = new Intent(root, RootContainerActivity.class).putExtras(item.getIntent().getExtras())
                    .putExtra("atws.root.fragment", item.getActivityClass());
            Activity markets = StartTour.follow(open, new ArrayList<>()).get(0);
            WebView web = markets.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/markets?"));
            assertTrue(url, url.contains("tz=" + URLEncoder.encode(TimeZone.getDefault().getID(), StandardCharsets.UTF_8)));

            View loading = markets.findViewById(R.id.loading_sign);
            assertEquals(View.VISIBLE, loading.getVisibility());
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"ready\"}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.GONE, loading.getVisibility());
        } finally {
            server.stop();
        }
    }
}
