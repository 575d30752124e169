package atws.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.portfolio.edit.PortfolioPagesEditTest;
import atws.app.R;
import backend.StandInServer;

/**
 * A long press on the main screen's bottom bar opens its editor; its last page is dragged to the
 * top and the editor left by its back arrow: the main screen's bar then starts with that page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BottomNavigationEditorTest {

    @Test
    public void draggedPageLeadsTheBottomBar() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // The bottom bar may not exist right after login, so the test waits for it.
            StartTour.waitFor(() -> main.findViewById(R.id.bottomNavigation) != null);
            BottomNavigationView bar = main.findViewById(R.id.bottomNavigation);
            // Titles come from the bar's menu, so they are compared in menu order.
            List<String> before = titles(bar);
            ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performLongClick();
            // The long press on the first item view inside the bar must start the editor; the
            // intent is taken and checked by its class name.
            Intent open = StartTour.waitForNextStart(main);
            assertEquals(BottomNavigationEditorActivity.class.getName(), open.getComponent().getClassName());
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            // The main screen is paused by hand, so that resuming it later goes through the pause
            // and resume path as a real switch would.
            system.callActivityOnPause(main);
            BottomNavigationEditorActivity editor = Robolectric.buildActivity(BottomNavigationEditorActivity.class, open).setup().visible().get();
            PortfolioPagesEditTest.idle(500);
            StartTour.record(editor, screens.size() + 1); // laid out as a phone screen
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            int last = 1; // the last page row (the header row and the transactions switch have no page title)
            // Row 0 is skipped; each later row holding a row_text view overwrites last, so last
            // ends at the highest such index, or stays 1 if no row has one.
            for (int i = 1; i < rows.getChildCount(); i++) {
                last = rows.getChildAt(i).findViewById(R.id.row_text) != null ? i : last;
            }
            // valueOf turns the row's CharSequence into a String that can be compared with the
            // bar's titles.
            String moved = String.valueOf(((TextView) rows.getChildAt(last).findViewById(R.id.row_text)).getText());
            // the drag: the touch helper's callback moves the row over the first one
            editor.createTouchCallback().onMove(rows, rows.getChildViewHolder(rows.getChildAt(last)), rows.getChildViewHolder(rows.getChildAt(1)));
            PortfolioPagesEditTest.idle(300);
            StartTour.record(editor, screens.size() + 2);
            // The toolbar's navigation view is the back arrow; the click must finish the editor,
            // which the assertion below checks.
            editor.getToolbar().getNavigationView().performClick();
            PortfolioPagesEditTest.idle(300);
            assertTrue("the editor closed", editor.isFinishing());
            // The editor is paused before the main screen resumes, as on a return to the main
            // screen.
            system.callActivityOnPause(editor);
            system.callActivityOnResume(main);
            // A full simulated second lets the main screen rebuild its bar before the titles are
            // read again.
            PortfolioPagesEditTest.idle(1000);
            StartTour.record(main, screens.size() + 3);
            List<String> after = titles(bar);
            assertNotEquals(before, after);
            // The new list's text is the failure message, so a failure shows the whole order.
            assertEquals(after.toString(), moved, after.get(0));
        } finally {
            server.stop();
        }
    }

    /**
     * Collects the bar's menu item titles in order; a null title becomes the string "null".
     */
    static List<String> titles(BottomNavigationView bar) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getMenu().size(); i++) {
            titles.add(String.valueOf(bar.getMenu().getItem(i).getTitle()));
        }
        return titles;
    }
}
