package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.ConfigStorage;

/**
 * A start whose settings storage could not be made (TwsApp's InvalidDataStateException) shows the
 * launcher's crash report with the storage hint.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageErrorCrashReportTest {

    @Test
    public void unreadableStorageShowsTheCrashReport() {
        ConfigStorage.instance = null; // the storage init failed, as TwsApp.onCreate then leaves it
        TwsApp.getInstance().setStartupError(new TwsApp.InvalidDataStateException("Configuration storage is not accessible", new IOException("unreadable")));
        Activity crash = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crash.findViewById(R.id.crashNoticeTextView).isShown());
        assertEquals(crash.getString(R.string.INVALID_DEVICE_STORAGE_STATE_HINT), ((TextView) crash.findViewById(R.id.askToUpdateTextView)).getText().toString());
    }
}
