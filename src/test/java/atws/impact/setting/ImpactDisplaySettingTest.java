/*
 * Checks the IMPACT settings screen under Robolectric against a StandInServer. After login it
 * finds the RootContainerActivity among the tour's screens and opens the CONFIG menu item. It
 * builds the settings activity from the captured intent and asserts that the Display, Security and
 * Advanced rows exist. Clicking Display and then the dark choice must store ThemeMode.DARK and
 * give the activity, read again, a background colour that differs from the one before. row scans
 * only the RecyclerView's current children, and has matches a shown TextView's full text exactly.
 */
package atws.impact.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.buildinfo.AppBuildConfig;
import app.impact.menu.ImpactMenuFactory;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.ThemeMode;
import atws.shared.util.ThemeUtils;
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
 * The second flavour's settings, from its main menu's Settings item: the screen lists its pages;
 * Display opens with its theme choices, and Dark picked there is kept and the screen, made anew,
 * is dark.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactDisplaySettingTest {

    @Test
    public void settingsListPagesAndDarkThemeIsKept() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // Keeps the last RootContainerActivity in the tour's list; if there is none, main
            // stays null and the next call fails.
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            // Consumes the start request the main screen makes after login and discards it, so the
            // later waitForNextStart returns the settings intent.
            StartTour.waitForNextStart(main);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // Goes through the same handler the menu's CONFIG item uses, instead of clicking a
            // view.
            main.getCurrentNavMenu().handleNavTarget(ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Intent open = StartTour.waitForNextStart(main);
            // The controller is kept so the activity can be read through it again after the theme
            // change.
            ActivityController<ImpactSettingsActivity> controller = Robolectric.buildActivity(ImpactSettingsActivity.class, open).setup().visible();
            Activity settings = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(settings, screens.size() + 1);
            // Each page title is also the assertion message, so a failure names the missing page.
            for (int page : new int[] {R.string.display_section_title, R.string.security_settings_title, R.string.advanced_section_title}) {
                assertTrue(settings.getString(page), row(settings, settings.getString(page)) != null);
            }
            row(settings, settings.getString(R.string.display_section_title)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View dark = settings.findViewById(R.id.dark_container);
            assertTrue("the display page shows its theme choices", dark != null && dark.isShown());
            // The background is read before the choice, as the baseline the remade screen must
            // differ from.
            int light = background(settings);
            dark.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("the choice is kept", ThemeMode.DARK, ConfigStorage.instance.getThemeMode());
            // Read through the controller again after the choice, since the theme change is
            // expected to remake the screen.
            Activity remade = controller.get();
            StartTour.record(remade, screens.size() + 2);
            assertTrue("the screen, made anew, is dark", ThemeUtils.isDarkTheme(remade) && background(remade) != light);
        } finally {
            ConfigStorage.instance.setThemeMode(ThemeMode.SYSTEM); // the app's storage outlives the test
            server.stop();
        }
    }

    /** The theme's background colour. */
    static int background(Activity activity) {
        // With resolveRefs set to true, resolveAttribute follows theme references, so data holds
        // the resolved colour rather than an attribute reference.
        android.util.TypedValue value = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /** The shown row of the settings list whose title is the text, null when none. */
    static View row(Activity settings, String text) {
        RecyclerView list = settings.findViewById(R.id.settings);
        // A missing list gives null instead of an exception. Only children the RecyclerView
        // currently holds are searched, so a row outside the laid-out area is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean has(View view, String text) {
        // Unlike the prefix match in the search test, the title here must equal the whole text.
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
}
