package atws.activity.melneno.restapiwebapp.forecast.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import atws.activity.melneno.restapiwebapp.forecast.v2.ForecastMarkets2WebAppActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import utils.FeaturesHelper;

/**
 * With the session's A/B features EVENT_TRADER and PREDICTION_MARKETS on (the gate the account
 * menu reads), the account menu's event trader item opens the forecast screen, which asks the
 * session for the forecast trader's link and loads the stand-in's page with the app's parameters
 * under its title; with the second version's feature on, the same item opens the second forecast
 * screen at the link that the web-app descriptors name, whose page sets its title through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForecastWebAppTest {

    @Test
    public void eventTraderItemLoadsTheForecastPage() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject(
                    "{\"features\":[{\"id\":\"EVENT_TRADER\",\"state\":1},{\"id\":\"PREDICTION_MARKETS\",\"state\":1}]}"));
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            NavMenuItem2 item = DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("EVENT_TRADER");
            assertNotNull("the account menu offers the event trader", item);
            main.getCurrentNavMenu().handleNavTarget(item);
            Intent opened = StartTour.waitForNextStart(main);
            assertEquals(ForecastMarketsWebAppActivity.class.getName(), opened.getComponent().getClassName());
            Activity forecast = Robolectric.buildActivity(ForecastMarketsWebAppActivity.class, opened).setup().visible().get();
            WebView web = forecast.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(forecast, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/forecast_trader?"));
            assertTrue(url, url.contains("acctId=" + StandInServer.accountOf(StandInServer.defaultUser())) && url.contains("lang=en"));
            ArrayList<View> title = new ArrayList<>();
            forecast.getWindow().getDecorView().findViewsWithText(title, "Forecasts", View.FIND_VIEWS_WITH_TEXT);
            assertTrue("its title", title.stream().anyMatch(View::isShown));

            // with the second version's feature on, the item opens the second forecast screen at the link of the
            // web-app descriptors, whose page sets the screen's title through the bridge
            forecast.finish();
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject("{\"features\":[{\"id\":\"EVENT_TRADER\",\"state\":1},"
                    + "{\"id\":\"PREDICTION_MARKETS\",\"state\":1},{\"id\":\"FORECAST_V2\",\"state\":1}]}"));
            idle(1000);
            Thread.sleep(600);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("EVENT_TRADER"));
            opened = StartTour.waitForNextStart(main);
            assertEquals(ForecastMarkets2WebAppActivity.class.getName(), opened.getComponent().getClassName());
            Activity forecast2 = Robolectric.buildActivity(ForecastMarkets2WebAppActivity.class, opened).setup().visible().get();
            WebView web2 = forecast2.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web2);
            url = shadowOf(web2).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/gt_forecasttrader"));
            Object bridge = shadowOf(web2).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"native_header\",\"data\":{\"title\":\"Rates markets\"}}");
            idle(1000);
            StartTour.record(forecast2, screens.size() + 2);
            title.clear();
            forecast2.getWindow().getDecorView().findViewsWithText(title, "Rates markets", View.FIND_VIEWS_WITH_TEXT);
            assertTrue("the page's title", title.stream().anyMatch(View::isShown));
        } finally {
            server.stop();
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
