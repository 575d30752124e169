package atws.activity.melneno.restapiwebapp.markets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.activity.melneno.restapiwebapp.disclosures.DisclosuresActivity;
import atws.activity.video.VideoActivity;
import atws.app.R;
import backend.StandInServer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * After login the menu's Markets item, hosted in the root screen as NavMenuHandler.startRootContainer
 * wraps it, asks the session for the web app's link, builds the page address with the app's own
 * parameters and loads the stand-in's page in its web view; the page's "ready" message posted
 * through the $app bridge reaches the app, which takes the loading sign away. The page's links of the app open
 * the disclosures screen at a page and the video screen, which loads the app's own video page. The page's
 * header that opens its configure page titles the screen with the page's title.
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

            // the page follows a disclosure link of the app ("tws://disclosures/<page>"): the disclosures
            // screen loads that page of the disclosures web app at the stand-in's link
            Uri link = Uri.parse("tws://disclosures/4746");
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tapped(link)));
            Intent opened = StartTour.waitForNextStart(markets);
            assertEquals(DisclosuresActivity.class.getName(), opened.getComponent().getClassName());
            Activity disclosures = Robolectric.buildActivity(DisclosuresActivity.class, opened).setup().visible().get();
            WebView page = disclosures.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(page);
            StartTour.record(disclosures, screens.size() + 2);
            String pageUrl = shadowOf(page).getLastLoadedUrl();
            assertTrue(pageUrl, pageUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/disclosures/4746"));

            // the page follows a video link of the app ("tws://video?url=..."): the video screen loads the app's own
            // video page, whose size toggle with a title titles the screen
            Uri video = Uri.parse("tws://video?url=" + URLEncoder.encode("https://video.example/market.mp4", StandardCharsets.UTF_8));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tapped(video)));
            Intent videoIntent = StartTour.waitForNextStart(markets);
            assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
            Activity videoScreen = Robolectric.buildActivity(VideoActivity.class, videoIntent).setup().visible().get();
            WebView videoPage = videoScreen.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(videoPage);
            assertEquals("file:///android_asset/video.html", shadowOf(videoPage).getLastLoadedUrl());
            Object videoBridge = shadowOf(videoPage).getJavascriptInterface("$app");
            videoBridge.getClass().getMethod("sendJSON", String.class).invoke(videoBridge,
                    "{\"action\":\"toggle_webapp_size\",\"data\":{\"size\":\"extended\",\"title\":\"Market update\"}}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(videoScreen, screens.size() + 3);
            TextView videoTitle = (TextView) ((BaseActivity) videoScreen).getToolbar().getTitleView();
            assertTrue("the video screen's title", videoTitle.isShown() && "Market update".equals(videoTitle.getText().toString()));

            // the page's header opens its configure page with a title: the markets screen's toolbar shows it
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"native_header\",\"data\":{\"title\":\"Edit markets\",\"config_page\":true}}");
            TextView marketsTitle = (TextView) ((BaseActivity) markets).getToolbar().getTitleView();
            StartTour.waitFor(() -> "Edit markets".equals(marketsTitle.getText().toString()));
            StartTour.record(markets, screens.size() + 4);
            assertTrue("the configure page's title", marketsTitle.isShown() && "Edit markets".equals(marketsTitle.getText().toString()));
        } finally {
            server.stop();
        }
    }

    /** The page's request when the user taps the link. */
    static WebResourceRequest tapped(Uri link) {
        return new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
