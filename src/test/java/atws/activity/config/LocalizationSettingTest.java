package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.TicksColorSchema;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings' Localization page lists its tick colour options; picking red/green is kept in the
 * app's storage and the option stays picked when the page opens again; a language picked there is
 * requested, and the language changed dialog names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalizationSettingTest {

    @Test
    public void pickedTickColoursAreKept() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Intent open = StartTour.waitForNextStart(main);
            Activity settings = openLocalization(open);
            String redGreen = settings.getString(R.string.SETTINGS_LOCALOZATION_POSITIVENEGATIVE_REDGREEN);
            assertEquals(TicksColorSchema.PN_GREEN_RED, ConfigStorage.instance.getTicksColorSchema());
            ((View) SettingsMenuTest.shown(settings, redGreen).get(0).getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(TicksColorSchema.PN_RED_GREEN, ConfigStorage.instance.getTicksColorSchema());

            Activity again = openLocalization(open);
            StartTour.record(again, screens.size() + 1);
            View row = (View) SettingsMenuTest.shown(again, redGreen).get(0).getParent();
            assertTrue("red/green stays picked", ((CompoundButton) row.findViewById(R.id.indicatorRB)).isChecked());

            // the language: German picked in its list is requested, and the language changed dialog (218)
            // names it and offers the restart that applies it (its OK ends this process: Cancel here)
            View language = SettingsMenuTest.shown(again, again.getString(R.string.requested_language_title)).get(0);
            while (!(language.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                language = (View) language.getParent();
            }
            language.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            AlertDialog changed = (AlertDialog) ShadowDialog.getLatestDialog();
            String text = ((TextView) changed.findViewById(android.R.id.message)).getText().toString();
            assertTrue(text, changed.isShowing() && text.startsWith("Deutsch\n"));
            StartTour.record(changed, "LanguageChanged", screens.size() + 2);
            assertEquals("de", ConfigStorage.instance.getRequestedLanguage());
            changed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            server.stop();
        }
    }

    private static Activity openLocalization(Intent open) {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the account settings row (a web-eligible account's) comes first: the list is scrolled to its end
        StartTour.scrollToEnd(settings.getWindow().getDecorView());
        View page = SettingsMenuTest.shown(settings, settings.getString(R.string.localization_section_title)).get(0);
        while (!(page.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            page = (View) page.getParent();
        }
        page.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return settings;
    }
}
