package atws.activity.screenersv2;

import static atws.activity.scanners.StockScannerTest.find;
import static atws.activity.screenersv2.ScreenerTest.click;
import static atws.activity.screenersv2.ScreenerTest.clickable;
import static atws.activity.screenersv2.ScreenerTest.shows;
import static atws.activity.screenersv2.ScreenerTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screener's predefined tab (Stocks), after the login: a criterion's chip opens the criteria
 * screen with the criterion and its value, whose new lowest value changes the list; its Industries
 * and Themes items open their sheets, whose pick filters the list and shows as the item, selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenerPredefinedTabTest {

    /**
     * Number given to each recorded screen. openScreener sets it to the count of screens from the
     * login, and every record call pre-increments it, so the numbers continue after the login's.
     */
    private int shot;

    @Test
    public void selectorsAndCriteriaChipChangeTheList() throws Exception {
        System.setProperty("standin.columns", "true"); // the columns of the screener's tables
        StandInServer server = StandInServer.start(0);
        try {
            Activity screener = openScreener(server);
            StartTour.waitFor(() -> listed(screener, "AAPL", "MSFT", "TSLA"));

            // Industries: Software picked on its sheet; Themes: Smartphones picked on its sheet
            View items = screener.findViewById(R.id.rvSelectableScreeners);
            pick(screener, items, R.string.INDUSTRIES, "Technology", "Software", "IndustrySheet");
            StartTour.waitFor(() -> listed(screener, "MSFT"));
            StartTour.record(screener, "IndustryPicked", ++shot);
            assertTrue("the software stock listed", listed(screener, "MSFT"));
            assertTrue("the pick shown selected", ((Checkable) find(items, "Software")).isChecked());
            pick(screener, items, R.string.THEMES, "Technology", "Smartphones", "ThemeSheet");
            StartTour.waitFor(() -> listed(screener, "AAPL"));
            StartTour.record(screener, "ThemePicked", ++shot);
            assertTrue("the smartphones stock listed", listed(screener, "AAPL"));
            assertTrue("the pick shown selected", ((Checkable) find(items, "Smartphones")).isChecked());
            // After the theme pick only AAPL is listed, so the industry filter has been replaced,
            // and the Industries item shows its label again instead of Software.
            assertTrue("the industries item back to its name", find(items, screener.getString(R.string.INDUSTRIES)) != null);

            // Top % gainers, Price from 300 through Add criteria; its chip tapped: Price from 300 shown, 200 typed
            click(find(items, "Top % gainers"));
            ViewGroup chips = screener.findViewById(R.id.rvCriteriaChips);
            // The first chip opens the sheet that offers the standard screener; the wait below
            // holds until that sheet is the latest dialog.
            chips.getChildAt(0).performClick();
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.standardScreener) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.standardScreener).performClick();
            Activity criteria = openCriteria(screener);
            click(clickable(find(criteria.findViewById(R.id.criteriaListPager), "Price")));
            // At 300, only MSFT should stay; AAPL and TSLA drop out.
            done(screener, criteria, "300");
            StartTour.waitFor(() -> listed(screener, "MSFT") && find(chips, "Price") != null);
            // Tapping the Price chip reopens the criteria screen on that criterion, which should
            // already hold 300 as its lowest value.
            click(find(chips, "Price"));
            Activity again = openCriteria(screener);
            StartTour.waitFor(() -> lowest(again) != null && lowest(again).getText().length() > 0);
            StartTour.record(again, "PriceChipCriteria", ++shot);
            assertEquals("300", lowest(again).getText().toString());
            // Lowering the bound to 200 brings TSLA back, while AAPL stays out.
            done(screener, again, "200");
            StartTour.waitFor(() -> listed(screener, "MSFT", "TSLA"));
            StartTour.record(screener, "PriceChipChanged", ++shot);
            assertTrue("the stocks above 200 listed, not AAPL", listed(screener, "MSFT", "TSLA"));
        } finally {
            server.stop();
            System.clearProperty("standin.columns");
        }
    }

    /** Logs in and opens the Trade menu's Screener. */
    private Activity openScreener(StandInServer server) throws Exception {
        StartTour.useStandIn(server);
        List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
        RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
        shot = screens.size();
        // Runs the main looper's pending work from the login before the Trade menu is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600); // the app drops a second start of a screen within half a second
        main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
        StartTour.waitFor(() -> find(main.getWindow().getDecorView(), main.getString(R.string.SCREENER)) != null);
        click(clickable(find(main.getWindow().getDecorView(), main.getString(R.string.SCREENER))));
        // waitForNextStart yields the intent that the Screener tap started. It is built here as a
        // new activity, so later taps act on this instance and not on main.
        return Robolectric.buildActivity(ScreenerActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
    }

    /** Whether the list shows these of the stand-in's stocks, and not the others. */
    private static boolean listed(Activity screener, String... symbols) {
        // Only these three symbols are checked, and each one must be shown exactly when it is
        // named. For example, listed(s, "MSFT") is true only when MSFT shows and AAPL and TSLA do
        // not.
        for (String symbol : new String[] {"AAPL", "MSFT", "TSLA"}) {
            if (shows(screener.getWindow().getDecorView(), symbol) != Arrays.asList(symbols).contains(symbol)) {
                return false;
            }
        }
        return true;
    }

    /** On the item's sheet: the group opened, its option picked, Done. */
    private void pick(Activity screener, View items, int item, String group, String option, String title) throws Exception {
        click(find(items, screener.getString(item)));
        // Waits until the latest dialog is the item's sheet, known by its showing the group's
        // text.
        StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), group) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        // The group label's parent takes the tap that expands the group and shows its options.
        click((View) find(root, group).getParent());
        StartTour.waitFor(() -> find(root, option) != null);
        click(find(root, option));
        StartTour.record(sheet, title, ++shot);
        // Done closes the sheet and applies the pick to the list.
        click(find(root, screener.getString(R.string.DONE)));
    }

    private static Activity openCriteria(Activity screener) throws Exception {
        // Lets the screener queue its start request before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(screener).getNextStartedActivityForResult().intent;
        Activity criteria = Robolectric.buildActivity(ScreenerCriteriaActivity.class, open).setup().visible().get();
        // Returns only once the criteria list has loaded its Price row, which the callers tap or
        // read next.
        StartTour.waitFor(() -> find(criteria.findViewById(R.id.criteriaListPager), "Price") != null);
        return criteria;
    }

    private static EditText lowest(Activity criteria) {
        // The field is looked up again on each call, so null means it is not shown yet; callers
        // wait on that.
        return (EditText) shown(criteria.getWindow().getDecorView(), R.id.etFrom);
    }

    /** The lowest value typed, Done: the criteria go back to the screener. */
    private static void done(Activity screener, Activity criteria, String value) throws Exception {
        // Typing begins only once the field holds a value, such as its histogram's range.
        StartTour.waitFor(() -> lowest(criteria) != null && lowest(criteria).length() > 0); // its histogram's range
        lowest(criteria).requestFocus();
        lowest(criteria).setText(value);
        criteria.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the criteria screen is done", criteria.isFinishing());
        // The criteria screen's own intent stands in for the request when its result code and data
        // are handed back.
        shadowOf(screener).receiveResult(criteria.getIntent(), shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
    }
}
