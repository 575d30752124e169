package atws.shared.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialog3.ProgressDialog2;
import atws.StartTour;
import atws.activity.image.WelcomeActivity;
import atws.activity.quotes.WatchlistHeaderTest;
import atws.app.R;
import backend.StandInServer;

/**
 * Report problem from the welcome screen's menu: the report dialog (9) opens, a comment is typed,
 * Send shows the upload's progress (10), and the stand-in receives the bundle with the comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportProblemTest {

    @Test
    public void reportFromTheWelcomeMenuReachesTheStandIn() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.tour();
            Activity welcome = screens.get(screens.size() - 1);
            assertTrue("the welcome screen: " + screens, welcome instanceof WelcomeActivity);
            welcome.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
            // Idling runs the click's posted work, so the menu dialog exists before it is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog menu = ShadowDialog.getLatestDialog();
            // The menu item is found by its shown text inside the menu dialog's decor view.
            TextView item = WatchlistHeaderTest.shownText(menu.getWindow().getDecorView(), welcome.getString(R.string.REPORT_PROBLEM));
            assertNotNull("the menu's Report problem", item);
            ((View) item.getParent().getParent()).performClick(); // its row
            shadowOf(Looper.getMainLooper()).idle();

            // The dialog that opened must be the report dialog, an AccountRelatedDataListener, and
            // must be showing.
            Dialog report = ShadowDialog.getLatestDialog();
            assertTrue("the report dialog: " + report, report instanceof AccountRelatedDataListener && report.isShowing());
            ((EditText) report.findViewById(R.id.report_comment)).setText("Quotes froze after login");
            StartTour.record(report, "ReportDialog", screens.size() + 1);
            ((AlertDialog) report).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue("the upload's progress: " + progress, progress instanceof ProgressDialog2);
            StartTour.record(progress, "UploadProgress", screens.size() + 2);
            // The wait ends only once the upload has arrived and the progress dialog has closed,
            // so the checks below see the finished upload.
            StartTour.waitFor(() -> !server.logUploads.isEmpty() && !progress.isShowing()); // done: 10 removed
            assertEquals(1, server.logUploads.size());
            String[] upload = server.logUploads.get(0);
            // The upload's second field must contain _ULOG_, and its third must name both
            // comment.txt and Android.log.
            assertTrue(upload[1], upload[1].contains("_ULOG_"));
            assertTrue(upload[2], upload[2].contains("comment.txt") && upload[2].contains("Android.log"));
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }
}
