package atws.activity.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * The welcome screen of a fresh start: its sign-up button opens the sign-up screen, which loads
 * the sign-up page that the misc-URL service (the stand-in, through the setting
 * MISC_URLS_BASE_URL) named at start; its "Why" button, with the brand's name, opens that service's whyib page in the
 * app's web page screen, whose log-in message through the $app bridge opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwsSignUpTest {

    @Test
    public void welcomeSignUpLoadsTheSignUpPage() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String base = "http://127.0.0.1:" + server.getPort();
            RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit().putString("MISC_URLS_BASE_URL", base).commit();
            List<Activity> screens = StartTour.tour();
            Activity welcome = screens.get(screens.size() - 1);
            // its "Why ..." button opens the misc-URL service's whyib page in the app's web page screen
            TextView why = welcome.findViewById(R.id.secondButton);
            assertEquals("Why " + welcome.getString(R.string.app_name), why.getText().toString());
            why.performClick();
            Intent whyOpen = StartTour.waitForNextStart(welcome);
            assertEquals(Gen2WebViewActivity.class.getName(), whyOpen.getComponent().getClassName());
            Activity whyScreen = Robolectric.buildActivity(Gen2WebViewActivity.class, whyOpen).setup().visible().get();
            WebView whyWeb = whyScreen.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(whyWeb);
            StartTour.record(whyScreen, screens.size() + 1);
            String whyUrl = shadowOf(whyWeb).getLastLoadedUrl();
            assertTrue(whyUrl, whyUrl.startsWith(base + "/webapp/whyib?") && whyUrl.contains("platform=aTWS"));
            Object bridge = shadowOf(whyWeb).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"open_login\"}");
            // the page's log-in (its own bridge handler, open_login) opens the login screen
            assertEquals(FullAccessLoginActivity.class.getName(), StartTour.waitForNextStart(whyScreen).getComponent().getClassName());
            welcome.findViewById(R.id.signUpButton).performClick();
            Intent open = StartTour.waitForNextStart(welcome);
            assertEquals(TwsSignUpActivity.class.getName(), open.getComponent().getClassName());
            Activity signUp = Robolectric.buildActivity(TwsSignUpActivity.class, open).setup().visible().get();
            WebView web = null;
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                web = signUp.findViewById(R.id.tws_web_view);
                if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                    break;
                }
            }
            StartTour.record(signUp, screens.size() + 2);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + "/webapp/sign_up?"));
        } finally {
            server.stop();
        }
    }
}
