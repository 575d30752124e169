/*
 * Turns on feature 24 of StandInServer through a system property, logs in, opens the portfolio tab
 * of the root screen and waits until it lists the account's subsection and every position's
 * symbol. It then taps that subsection's row and checks that the started intent targets the given
 * screen class and carries the account. Last, it checks that the screen built from that intent
 * lists the same things. Because openPartition is public and static and takes the screen class,
 * other tests can drive the same flow to another partition screen. The property is set before the
 * server starts; in finally it is cleared, and then the server is stopped.
 */
package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * Pins the device configuration to a 360x640dp xxhdpi screen, the same as PortfolioTest uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PartitionPortfolioTest {

    /**
     * Where the server grants the partitioned portfolio (feature 24), the portfolio tab shows the
     * positions by partition: the account's section with the positions by symbol and its read-only
     * subsection, whose tap opens the read-only partition screen for the account, listing the
     * partition's positions.
     */
    @Test
    public void partitionedPortfolioOpensTheReadOnlyPartition() throws Exception {
        openPartition(ReadOnlyPartitionActivity.class);
    }

    public static void openPartition(Class<? extends Activity> partitionScreen) throws Exception {
        System.setProperty("standin.features", "24");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // Keeps the last RootContainerActivity among the started screens; if none started,
            // found stays null.
            Activity found = null;
            for (Activity a : screens) {
                found = a instanceof RootContainerActivity ? a : found;
            }
            // An effectively final copy, so the lambdas below can capture it.
            Activity main = found;
            StartTour.openTab(main, R.string.PORTFOLIO);
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            List<String[]> book = server.positionsOf(StandInServer.defaultUser());
            // The subsection title is the account followed by the position count in brackets, so a
            // book of 3 positions gives the account then " (3)".
            String subsection = account + " (" + book.size() + ")";
            StartTour.waitFor(() -> shows(main, subsection, book));
            StartTour.record(main, screens.size() + 1);
            assertTrue("subsection " + subsection + " and the positions in " + texts(main), shows(main, subsection, book));
            View row = null;
            ViewGroup list = main.findViewById(R.id.portfolio_list);
            // Takes the first child row whose texts include the subsection title; the loop stops
            // once row is set, and if no row matches, row stays null and the click below fails.
            for (int c = 0; c < list.getChildCount() && row == null; c++) {
                row = PortfolioTest.texts(list.getChildAt(c), new ArrayList<>()).contains(subsection) ? list.getChildAt(c) : null;
            }
            row.performClick();
            // The tapped row only starts the intent; the partition screen is then built from that
            // intent by Robolectric.
            Intent opened = StartTour.waitForNextStart(main);
            assertEquals(partitionScreen.getName(), opened.getComponent().getClassName());
            // The extras are matched by their string form, so any extra whose text holds the
            // account passes.
            assertTrue("the account's partition in " + opened.getExtras(), String.valueOf(opened.getExtras()).contains(account));
            Activity partition = Robolectric.buildActivity(partitionScreen, opened).setup().visible().get();
            StartTour.waitFor(() -> shows(partition, subsection, book));
            StartTour.record(partition, screens.size() + 2);
            assertTrue("the partition's positions in " + texts(partition), shows(partition, subsection, book));
        } finally {
            System.clearProperty("standin.features");
            server.stop();
        }
    }

    /**
     * The non-empty texts under the screen's portfolio_list, in drawing order.
     */
    static List<String> texts(Activity screen) {
        return PortfolioTest.texts(screen.findViewById(R.id.portfolio_list), new ArrayList<>());
    }

    /** The screen's list shows the subsection and each position's symbol. */
    static boolean shows(Activity screen, String subsection, List<String[]> book) {
        List<String> shown = texts(screen);
        // Only each position's first field, its symbol, is looked for; its quantity and prices are
        // not checked here.
        return shown.contains(subsection) && book.stream().allMatch(p -> shown.contains(p[0]));
    }
}
