/*
 * Logs in against a StandInServer that is given a feature list through a system property. It then
 * switches privacy mode from the watchlist's page menu twice and reads the account text in the
 * account sheet after each switch. Each helper opens its dialog, records it and dismisses it, so
 * the calls can alternate, and picture numbers follow the login screens in call order.
 */
package atws.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import app.configmenu.PageConfigDialog;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;

/**
 * The watchlist's page menu switches privacy mode on: the account sheet (the trade launcher's
 * Portfolios tool asks for the account in it) shows the account masked, its first and last
 * character; switched off in the same menu, the sheet shows the account whole again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyModeTest {

    @Test
    public void privacyModeMasksTheAccountInTheAccountSheet() throws Exception {
        // Set before the server starts, and cleared in finally so the property does not outlive
        // this test.
        System.setProperty("standin.features", "109"); // the server grants privacy mode (AllowedFeatures.PRIVACY_MODE)
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            // Keeps the first and last characters and stars the rest: an 8-character account
            // becomes its first character, six stars and its last. The account needs at least two
            // characters, or the count passed to repeat turns negative and repeat throws.
            String masked = account.charAt(0) + "*".repeat(account.length() - 2) + account.charAt(account.length() - 1);
            // The test expects privacy mode to start off, so the first tap turns it on and the
            // second turns it off.
            tapPrivacyMode(main, screens.size() + 1);
            assertEquals("privacy mode on", masked, accountInSheet(main, screens.size() + 2));
            tapPrivacyMode(main, screens.size() + 3);
            assertEquals("privacy mode off", account, accountInSheet(main, screens.size() + 4));
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    /** The watchlist tab, its page menu, its Privacy mode switch tapped. */
    private static void tapPrivacyMode(RootContainerActivity main, int picture) throws Exception {
        StartTour.openTab(main, R.string.WATCHLISTS);
        // Gives the tab switch a second of looper time before the toolbar button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View ellipsis = main.findViewById(R.id.vertical_ellipsis_icon_id);
        assertTrue("the toolbar's page menu button shows", ellipsis.isShown());
        ellipsis.performClick();
        // Runs the posted tasks without moving the clock, so the dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("the page menu", menu instanceof PageConfigDialog && menu.isShowing());
        // shownText returns the first shown TextView, depth-first, whose text equals the title
        // exactly.
        TextView item = WatchlistHeaderTest.shownText(menu.getWindow().getDecorView(), main.getString(R.string.PRIVACY_MODE));
        assertNotNull("the page menu's Privacy mode", item);
        ((View) item.getParent().getParent()).performClick(); // its row (item_container)
        shadowOf(Looper.getMainLooper()).idle();
        StartTour.record(menu, "PageMenu", picture);
        // Dismissed so that the next tap opens a new menu, which getLatestDialog then returns.
        menu.dismiss();
    }

    /** The trade launcher's Portfolios tool asks for the account in the account sheet: its account row's text. */
    private static String accountInSheet(RootContainerActivity main, int picture) throws Exception {
        // The TRADE entry of the nav menu's item map, handled as if it were tapped.
        main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
        // Relies on the wanted tool being the grid's last cell; a cell added after it would change
        // what is clicked.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Null if the sheet has not been added under this tag within the second of looper time.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AccountBottomSheetDialogFragment");
        assertNotNull("the account sheet", sheet);
        StartTour.record(sheet.getDialog(), "AccountSheet", picture);
        // Read before dismiss, while the dialog's views are still there.
        String shown = ((TextView) sheet.getDialog().findViewById(R.id.account_name)).getText().toString();
        sheet.dismiss();
        // Lets the dismissal finish before the caller opens the watchlist tab again.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }
}
