package atws.activity.mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The trade launcher's Trading assistant tool opens the assistant with the stand-in's alert of the
 * tool: new, it shows the session's defaults (a row per contract held, margin at 10%). The margin
 * slider is moved to 25% and the position section unchecked; back asks to save, Save sends the
 * alert, and the assistant opened again shows what the stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradingAssistantTest {

    @Test
    public void assistantShowsAndSavesTheStandInsAlert() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword(), StartTour.OPEN_MS);
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            // The tool grid fills after the trade screen opens, so the test waits for it to exist
            // and have children before searching it.
            waitFor(() -> main.findViewById(R.id.toolbox_grid_layout) != null && ((GridLayout) main.findViewById(R.id.toolbox_grid_layout)).getChildCount() > 0);
            GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
            Intent open = null;
            // Tools are matched by their label text; the loop stops at the first matching tool
            // whose click starts an activity, and open stays null if none does, which the
            // assertion below reports.
            for (int i = 0; i < grid.getChildCount() && open == null; i++) {
                View tool = grid.getChildAt(i);
                if (main.getString(R.string.TRADING_ASSISTANT).equals(((TextView) tool.findViewById(R.id.text)).getText().toString())) {
                    tool.performClick();
                    idle(300);
                    // getNextStartedActivity removes the intent from the shadow's queue, so each
                    // start is read only once.
                    open = shadowOf(main).getNextStartedActivity();
                }
            }
            assertNotNull("the trading assistant tool", open);
            MtaActivity mta = Robolectric.buildActivity(MtaActivity.class, open).setup().visible().get();
            ViewGroup held = mta.findViewById(R.id.notCheckedContainer);
            CompoundButton positionBox = mta.findViewById(R.id.positionPanel).findViewById(R.id.sectionCheckBox);
            waitFor(() -> held.getChildCount() > 0 && positionBox.isChecked()); // the alert's sections come with its data
            StartTour.record(mta, screens.size() + 1);
            // The margin label is compared as text, so its format with the percent sign is part of
            // the check.
            assertEquals("the margin default", "10%", ((TextView) mta.findViewById(R.id.seekbar_value)).getText().toString());
            assertTrue("the position section", positionBox.isChecked());

            SeekBar margin = mta.findViewById(R.id.seekbar);
            margin.setProgress(margin.getMax() - 24); // the slider runs from 99 down: 25%
            // The row is clicked rather than the checkbox; the second assistant later confirms
            // that the unchecked state was saved.
            mta.findViewById(R.id.positionRow).performClick();
            // With unsaved changes, back raises the save question read below instead of closing
            // the screen at once.
            mta.onBackPressed();
            idle(500);
            // back asks to save (showDialog 72)
            AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("the save question", save.isShowing());
            idle(300);
            StartTour.record(save, "MtaSave", screens.size() + 2);
            save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The save counts as arrived once any alert held for the user has a non-null third
            // element.
            waitFor(() -> server.alertsHeld(StandInServer.defaultUser()).stream().anyMatch(a -> a[2] != null));
            // The assertion after this wait fails if the minute-long wait ran out without the
            // screen finishing.
            waitFor(mta::isFinishing);
            assertTrue("the assistant closes after the save", mta.isFinishing());

            // A second activity from the same intent, so the checks below see the values it loads
            // itself, not the views of the finishing first one.
            Activity again = Robolectric.buildActivity(MtaActivity.class, open).setup().visible().get();
            TextView marginValue = again.findViewById(R.id.seekbar_value);
            ViewGroup heldRows = again.findViewById(R.id.notCheckedContainer);
            waitFor(() -> "25%".equals(marginValue.getText().toString()) && heldRows.getChildCount() > 0);
            StartTour.record(again, screens.size() + 3);
            assertEquals("the margin held", "25%", marginValue.getText().toString());
            TextView row = heldRows.getChildAt(0).findViewById(R.id.conditionRowDescription);
            assertEquals("the first contract held", "AAPL (NASDAQ)", row.getText().toString());
            assertTrue("the position section stays off", !((CompoundButton) again.findViewById(R.id.positionPanel).findViewById(R.id.sectionCheckBox)).isChecked());
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main-looper tasks that fall due within the given simulated milliseconds.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each round advances the looper by 100 ms of simulated time and sleeps 50 ms of real time, so
     * background work such as server replies can land. After 60 real seconds it returns without
     * failing and leaves the timeout to the caller's next assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(100);
        }
    }
}
