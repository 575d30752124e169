package atws.activity.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import atws.app.TwsApp;

/**
 * The launcher shows its crash report only when a start error is set: on a normal start it goes
 * on to the next screen and shows none of the report; with an error it stays, shows the error,
 * and its copy button puts the report on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {

    @Test
    public void startErrorShowsTheCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity normal = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        assertNotNull("a normal start goes on", StartTour.waitForNextStart(normal));
        StartTour.record(normal, 1);
        assertFalse(normal.findViewById(R.id.crashNoticeTextView).isShown());
        assertFalse(normal.findViewById(R.id.logContentTextView).isShown());

        TwsApp.getInstance().setStartupError(new IllegalStateException("settings could not be read"));
        Activity crash = Robolectric.buildActivity(LauncherActivity.class, launch).setup().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StartTour.record(crash, 2);
        assertNull("the crash report stays", shadowOf(crash).getNextStartedActivity());
        assertTrue(crash.findViewById(R.id.crashNoticeTextView).isShown());
        assertTrue(crash.findViewById(R.id.logContentTextView).isShown());
        crash.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("settings could not be read"));
    }
}
