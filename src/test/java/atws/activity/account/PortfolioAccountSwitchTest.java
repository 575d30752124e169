/*
 * A Robolectric test logs in with two accounts, opens the portfolio tab of the main activity, and
 * picks the second account in that tab's chooser through AccountSwitchTest.pick. It then polls the
 * portfolio list's texts until they include every quantity the server holds for the second
 * account. Each pass forces an exact measure and layout so the list's rows exist and have text to
 * collect. Afterwards it taps away any tip, records the screen, and checks that the chooser
 * container shows the second account's id.
 */
package atws.activity.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * The stand-in's user has two accounts (standin.accounts): picked in the portfolio tab's own account chooser, the
 * second account's positions fill the portfolio (its request names the account, and the stand-in serves that one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortfolioAccountSwitchTest {

    @Test
    public void thePortfolioFollowsTheAccountPickedInItsChooser() throws Exception {
        System.setProperty("standin.accounts", "2");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // The chooser is looked up only after this returns, because pick fails when no chooser
            // view is in the window.
            StartTour.waitForNextStart(main);
            AccountSwitchTest.pick(main, StandInServer.accountOf(user + "/2"));
            List<String> quantities = new ArrayList<>();
            // Index 1 of each position is taken as the quantity the list is expected to show.
            for (String[] position : server.positionsOf(user + "/2")) {
                quantities.add(position[1]);
            }
            List<String> shown = new ArrayList<>();
            // containsAll ignores duplicates, so a quantity held twice needs to appear once, and
            // an empty position list ends the loop at once.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                    && !shown.containsAll(quantities); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                View root = main.getWindow().getDecorView();
                // A fixed 1080 by 6000 exact size gives the list enough height for its rows to be
                // created and laid out during the pass.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 6000);
                // The list is rebuilt from scratch each pass, so texts from earlier passes do not
                // carry over.
                shown = AccountSwitchTest.texts(main.findViewById(R.id.portfolio_list), new ArrayList<>());
            }
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message);
            if (tip != null) {
                tip.performClick(); // the one-time tip over the account chooser: the user taps it away
            }
            // Runs the tasks posted by the tap before the screen is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(main, screens.size() + 1);
            assertTrue("the second account's quantities " + quantities + " in " + shown, shown.containsAll(quantities));
            List<String> chooser = AccountSwitchTest.texts(main.findViewById(R.id.account_selector_container), new ArrayList<>());
            // A substring match is used because a chooser text may hold more than the bare id.
            assertTrue("the chooser shows the second account: " + chooser, chooser.stream().anyMatch(t -> t.contains(StandInServer.accountOf(user + "/2"))));
        } finally {
            server.stop();
            System.clearProperty("standin.accounts");
        }
    }

}
