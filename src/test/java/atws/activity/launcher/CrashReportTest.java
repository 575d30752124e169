package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import atws.StartTour;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.SharedPersistentStorage;
import backend.StandInServer;

/**
 * The launcher shows its crash report only when a start error is set: on a normal start it goes
 * on to the next screen and shows none of the report; with an error it stays, shows the error,
 * and its copy button puts the device's log on the clipboard, its e-mail button opens a mail with it,
 * and the upload address is the one that the misc-URL service (the stand-in, through the setting
 * MISC_URLS_BASE_URL) named on the start before; its upload button sends the report's bundle (the
 * comment and the device's log) there, and the start goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {

    @Test
    public void startErrorShowsTheCrashReport() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true); // the device's log
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            app.getSharedPreferences("atws.app.config", 0).edit().putString("MISC_URLS_BASE_URL", "http://127.0.0.1:" + server.getPort()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            List<Activity> started = StartTour.tour(); // the normal start, up to the login screen
            Activity normal = started.get(0);
            assertTrue("a normal start goes on: " + started, normal instanceof LauncherActivity && started.size() > 1);
            assertFalse(normal.findViewById(R.id.crashNoticeTextView).isShown());
            assertFalse(normal.findViewById(R.id.logContentTextView).isShown());

            TwsApp.getInstance().setStartupError(new IllegalStateException("settings could not be read"));
            Activity crash = Robolectric.buildActivity(LauncherActivity.class, launch).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(crash, started.size() + 1);
            assertNull("the crash report stays", shadowOf(crash).getNextStartedActivity());
            assertTrue(crash.findViewById(R.id.crashNoticeTextView).isShown());
            assertTrue(crash.findViewById(R.id.logContentTextView).isShown());
            crash.findViewById(R.id.copyButton).performClick();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(copied, copied.startsWith("8.4.918") && copied.contains("LauncherActivity .onCreateNormal()")); // the device's log

            crash.findViewById(R.id.emailButton).performClick();
            Intent mail = shadowOf(crash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Error report on Android"));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("LauncherActivity .onCreateNormal()"));
            assertEquals("http://127.0.0.1:" + server.getPort() + "/webapp/log_upload", SharedPersistentStorage.getLogUploadSetting());

            crash.findViewById(R.id.uploadButton).performClick(); // the bundle with the device's log goes up
            Intent next = null;
            for (long end = System.currentTimeMillis() + 60_000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(crash).getNextStartedActivity();
            }
            assertNotNull("after the upload the start goes on", next);
            String[] upload = server.logUploads.get(0);
            assertTrue(upload[1], upload[1].contains("_CRASH_"));
            assertTrue(upload[2], upload[2].contains("comment.txt") && upload[2].contains("Android.log"));
        } finally {
            server.stop();
        }
    }
}
