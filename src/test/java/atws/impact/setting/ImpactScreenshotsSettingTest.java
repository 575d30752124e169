/*
 * Checks under Robolectric that turning off Allow screenshots on the IMPACT Security settings page
 * is stored and makes the window secure. It reaches the settings screen the same way as the
 * display test and uses that test's row helper to open Security, then finds the switch row with
 * switchRow. secure reads FLAG_SECURE from the window attributes: it must be false on the fresh
 * screen and true on the activity read again from the controller. The finally block turns
 * screenshots back on in both UserPersistentStorage and ConfigStorage.
 */
package atws.impact.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import app.buildinfo.AppBuildConfig;
import app.impact.menu.ImpactMenuFactory;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;
import backend.StandInServer;
import control.AppType;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second flavour's settings, Security page: "Allow screenshots" switched off is kept, and the
 * screen, made anew, is secure (no screenshots); screens were not secure before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactScreenshotsSettingTest {

    @Test
    public void screenshotsSwitchedOffMakeTheScreenSecure() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            StartTour.waitForNextStart(main);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Intent open = StartTour.waitForNextStart(main);
            ActivityController<ImpactSettingsActivity> controller = Robolectric.buildActivity(ImpactSettingsActivity.class, open).setup().visible();
            Activity settings = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // This baseline shows that the later secure result comes from the switch and not from
            // a default.
            assertFalse("screens allow screenshots at first", secure(settings));
            ImpactDisplaySettingTest.row(settings, settings.getString(R.string.security_settings_title)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            View allow = switchRow(settings);
            StartTour.record(settings, screens.size() + 1);
            assertTrue("the security page shows Allow screenshots", allow != null);
            // Clicking the row flips the switch; the next assertion expects the stored value to
            // become false.
            allow.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            assertFalse("the choice is kept", UserPersistentStorage.getInstance().isAllowScreenshots());
            Activity remade = controller.get();
            StartTour.record(remade, screens.size() + 2);
            assertTrue("the screen, made anew, is secure", secure(remade));
        } finally {
            // the app's storage outlives the test
            UserPersistentStorage.getInstance().setAllowScreenshots(true);
            ConfigStorage.instance.setAllowScreenshots(true);
            server.stop();
        }
    }

    static boolean secure(Activity activity) {
        // Tests a single bit of the window's flags, so other flags on the window do not affect the
        // result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The shown row of the preference list titled "Allow screenshots", null when none. */
    static View switchRow(Activity settings) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects every view in the window whose text contains the title,
        // ignoring case.
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.allow_screenshots_title), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Climbs from each match to the view directly under a RecyclerView. The climb stops
            // early at a view that is not shown, or yields null when it passes the top without
            // finding one.
            while (v != null && v.isShown() && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            // A match outside any RecyclerView climbs past the decor view, whose parent is not a
            // View, so v becomes null and the next match is tried.
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }
}
