/*
 * Drives the app under Robolectric against a local StandInServer. It goes through the tour, PIN
 * activation and login into Settings, then opens Manage devices and finds this device's row by a
 * name built from its uid. It switches that row off and polls the server until it reports the
 * device as off. Screens are recorded at numbers that continue after the login screens, and the
 * server is stopped in finally whatever fails.
 */
package atws.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.config.SettingsActivity;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.app.R;
import backend.StandInServer;

/**
 * Settings' notifications page, Manage devices: the screen lists the user's devices that the
 * stand-in knows (this device, enabled for the user at its key service), switched on; switching
 * it off is sent, and the stand-in keeps it off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageDevicesTest {

    @Test
    public void devicesListedAndOneSwitchedOff() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            // Activation comes before logIn, so this device is already registered for the user
            // when the devices page asks for its list.
            ChangePinTest.activate(server, user, "2468");
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            SettingsActivity settings = FyiSettingsTest.openSettings(screens.get(screens.size() - 1));
            FyiSettingsTest.priceMovesRow(settings); // the page filled
            StartTour.record(settings, screens.size() + 1);
            View entry = FyiSettingsTest.shown(settings, settings.getString(R.string.manage_devices_title)).get(0);
            // The search matches the inner text view, so this climbs to the RecyclerView's direct
            // child, the item view that is clicked.
            while (!(entry.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                entry = (View) entry.getParent();
            }
            entry.performClick();
            // The click only queues an intent; waitForNextStart returns it and the devices
            // activity is built from it by hand.
            Activity devices = Robolectric.buildActivity(ManageDevicesActivity.class, StartTour.waitForNextStart(settings)).setup().visible().get();
            // The row's label is "Device " plus the first 8 characters of the uid; substring
            // throws if the uid is shorter than 8.
            String name = "Device " + LorvaViaClient.getOrCreateUid(BaseModel.getContext().getAccessor()).substring(0, 8);
            List<View> row = FyiSettingsTest.shown(devices, name);
            // Polls at most 100 times, each pass advancing the main looper 100 ms and sleeping 50
            // ms, and stops as soon as the row is shown.
            for (int i = 0; i < 100 && row.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                row = FyiSettingsTest.shown(devices, name);
            }
            StartTour.record(devices, screens.size() + 2);
            assertEquals("the device's row", 1, row.size());
            // The matched text view sits two levels below the row view that holds switchUpdate.
            SwitchCompat on = ((View) row.get(0).getParent().getParent()).findViewById(R.id.switchUpdate);
            assertTrue("notices go to it", on.isChecked());
            on.performClick();
            // Same bounded polling, kept up only while the server still reports "on"; on timeout
            // the assertion below shows the actual value.
            for (int i = 0; i < 100 && server.fyiDevice(user, name).equals("on"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            StartTour.record(devices, screens.size() + 3);
            assertEquals("the stand-in keeps it off", "off", server.fyiDevice(user, name));
        } finally {
            server.stop();
        }
    }
}
