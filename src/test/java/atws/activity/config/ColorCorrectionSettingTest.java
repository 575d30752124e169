package atws.activity.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.shared.activity.config.SettingScreen;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings (the main menu's item) > Display > Color correction: the page previews the quote panels
 * in the normal palette; its option switched on, the page shows the colour-corrected preview (its
 * rise in another colour), the choice is kept in the app's settings, and a screen opened afterwards
 * is themed with the corrected palette (its up-tick colour is the corrected one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorCorrectionSettingTest {

    @Test
    public void colorCorrectionIsKeptAndThemesTheNextScreen() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            int before = BaseUIUtil.getThemeColor(main, R.attr.upTickColor);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Activity settings = open(StartTour.waitForNextStart(main));
            tap(settings, settings.getString(R.string.display_section_title));
            tap(settings, settings.getString(R.string.color_correction_entry_title));
            // the page's two previews (its stubs, inflated), ahead of its settings list
            android.view.ViewGroup page = (android.view.ViewGroup) settings.findViewById(R.id.preference_holder).getParent();
            View normal = page.getChildAt(0);
            View corrected = page.getChildAt(1);
            assertTrue("the normal preview is shown", normal.isShown() && !corrected.isShown());
            tap(settings, settings.getString(R.string.color_correction_option_title));
            StartTour.record(settings, screens.size() + 1);
            assertTrue("the corrected preview is shown", corrected.isShown() && !normal.isShown());
            assertFalse("its rise is drawn in the corrected colour", changeColor(normal) == changeColor(corrected));
            assertTrue("the choice is kept", ConfigStorage.instance.isColorCorrectionOption());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600);
            SettingsActivity.openSettings(main, SettingScreen.DISPLAY, null);
            Activity next = open(StartTour.waitForNextStart(main));
            int after = BaseUIUtil.getThemeColor(next, R.attr.upTickColor);
            assertFalse("the next screen has the corrected up-tick colour", before == after);
        } finally {
            ConfigStorage.instance.setColorCorrectionOption(false); // the app's storage outlives the test
            server.stop();
        }
    }

    static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    static int changeColor(View preview) {
        return ((android.widget.TextView) preview.findViewById(R.id.positiveTradeLaunchpadQuoteItem).findViewById(R.id.change)).getCurrentTextColor();
    }

    /** Taps the settings row whose title is the text. */
    static void tap(Activity settings, String text) {
        View row = SettingsMenuTest.shown(settings, text).get(0);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
