package atws.activity.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.viewpager2.widget.ViewPager2;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A debuggable build with the debug menu switched on: the menu's Debug item opens the debug
 * screen, whose tabs name its tools; each tab, picked, shows its tool. The WebApp Debug tool
 * loads the address typed in its bottom sheet (the stand-in's page) in its web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugMenuTest {

    @Test
    public void debugMenuListsItsTools() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            atws.shared.persistent.ConfigStorage.instance.putBoolean("DEBUG_NAV_ENABLED", true);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("DEBUG"));
            Intent open = StartTour.waitForNextStart(main);
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, open).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            TabLayout tabs = debug.findViewById(R.id.tabLayout);
            assertEquals(debug.fragments.size(), tabs.getTabCount());
            int ping = debug.fragments.indexOf(debug.findPingFragment());
            assertEquals("Ping", String.valueOf(tabs.getTabAt(ping).getText()));
            StartTour.record(debug, screens.size() + 1);
            ViewPager2 pager = debug.findViewById(R.id.viewPager);
            // each tab shows its tool (the counters tab lists the stored counters: a new user has none)
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                pager.setCurrentItem(i, false); // the pick's page without the scroll, which Robolectric doesn't run through
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertNotNull(tabs.getTabAt(i).getText() + " shows its tool", debug.fragments.get(i).getView());
                StartTour.record(debug, screens.size() + 2 + i);
            }
            // WebApp Debug: the address typed there loads in its web view
            int webApp = -1;
            for (int i = 0; i < debug.fragments.size(); i++) {
                webApp = debug.fragments.get(i) instanceof WebAppDebugFragment ? i : webApp;
            }
            tabs.getTabAt(webApp).select();
            pager.setCurrentItem(webApp, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View tool = debug.fragments.get(webApp).getView();
            String page = "http://127.0.0.1:" + server.getPort() + "/webapp/debug_page";
            ((EditText) tool.findViewById(R.id.urlText)).setText(page);
            tool.findViewById(R.id.loadURLButton).performClick();
            WebView web = tool.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(debug, screens.size() + 2 + tabs.getTabCount());
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(page));
        } finally {
            server.stop();
        }
    }
}
