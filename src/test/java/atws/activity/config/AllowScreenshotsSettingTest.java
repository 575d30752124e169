package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import atws.shared.activity.config.SettingScreen;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;
import backend.StandInServer;

/**
 * "Allow screenshots", switched in the app's security settings after login, is kept in the app's
 * persistent storage: after the storages are opened anew from the app's files (a restart of the
 * app's state), the security settings screen shows the changed state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllowScreenshotsSettingTest {

    @Test
    public void switchedSettingIsKeptAcrossARestart() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            boolean before = switchOf(securityRow(main)).isChecked();
            securityRow(main).performClick();
            // a restart: the storages are opened anew from the app's files
            ConfigStorage.instance = null;
            ConfigStorage.initInstance(RuntimeEnvironment.getApplication());
            UserPersistentStorage.init(StandInServer.defaultUser(), RuntimeEnvironment.getApplication());
            assertEquals(!before, switchOf(securityRow(main)).isChecked());
            assertEquals(!before, ConfigStorage.instance.isAllowScreenshots());
        } finally {
            server.stop();
        }
    }

    /** Opens the security settings the way the app does; returns the row of "Allow screenshots". */
    static View securityRow(Activity from) throws Exception {
        // the app drops a second start of the same screen within half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600);
        SettingsActivity.openSettings(from, SettingScreen.SECURITY, null);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, StartTour.waitForNextStart(from)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        StartTour.record(settings, 10);
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.allow_screenshots_title), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    static Checkable switchOf(View row) {
        return (Checkable) row.findViewById(androidx.preference.R.id.switchWidget);
    }
}
