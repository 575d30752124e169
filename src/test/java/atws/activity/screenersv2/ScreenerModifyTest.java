package atws.activity.screenersv2;

import static atws.activity.scanners.StockScannerTest.find;
import static atws.activity.screenersv2.ScreenerTest.click;
import static atws.activity.screenersv2.ScreenerTest.clickable;
import static atws.activity.screenersv2.ScreenerTest.shown;
import static atws.activity.screenersv2.ScreenerTest.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity;
import atws.activity.screenersv2.eldero.modify.AlbeVikActivity;
import atws.app.R;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The modify screen of a saved screener (the user's "Above 200": US stocks, Price from 200), reached
 * from My selvetro and its table's Modify: Clear asks first, then clears the criteria; the region
 * changed to Europe warns first that the criteria go, then the exchanges are Europe's; Add
 * criteria's standard screener adds Price from 300; the exchange sheet leaves AEB; saved, the table
 * lists the stand-in's European stock on AEB (ASML) only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenerModifyTest {

    @Test
    public void modifyChangesRegionExchangeAndCriteria() throws Exception {
        String user = StandInServer.defaultUser();
        System.setProperty("standin.columns", "true"); // the columns of the screener's tables
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            // the user's saved screener, kept at the stand-in
            server.screeners.saved.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put("S1", "{\"id\":\"S1\",\"hash\":1,\"selector\":\"STK.US\","
                    + "\"locations\":[\"STK.US.MAJOR\"],\"filters\":[{\"code\":\"priceAbove\",\"value\":\"200\"}],\"name\":\"Above 200\",\"scanner\":\"TOP_PERC_GAIN\",\"factors\":[]}");
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            View trade = main.getWindow().getDecorView();
            StartTour.waitFor(() -> find(trade, main.getString(R.string.SCREENER)) != null);
            click(clickable(find(trade, main.getString(R.string.SCREENER))));
            int shot = screens.size();
            Activity screener = Robolectric.buildActivity(ScreenerActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            View root = screener.getWindow().getDecorView();

            // My selvetro -> Above 200 -> its table -> Modify
            StartTour.waitFor(() -> shows(root, main.getString(R.string.MY_SELVETRO)));
            View tab = find(root, main.getString(R.string.MY_SELVETRO));
            while (!(tab instanceof TabLayout.TabView)) {
                tab = (View) tab.getParent();
            }
            click(tab);
            StartTour.waitFor(() -> find(shown(root, R.id.rvList), "Above 200") != null);
            click(clickable(find(shown(root, R.id.rvList), "Above 200")));
            StartTour.waitFor(() -> shows(root, "MSFT") && shows(root, "TSLA") && shown(root, R.id.btnAction) != null);
            click(screener.findViewById(R.id.btnAction));
            ShadowActivity.IntentForResult modify = shadowOf(screener).getNextStartedActivityForResult();
            Activity albeVik = Robolectric.buildActivity(AlbeVikActivity.class, modify.intent).setup().visible().get();
            View albeVikRoot = albeVik.getWindow().getDecorView();
            StartTour.waitFor(() -> shows(albeVikRoot, "Price") && shown(albeVikRoot, R.id.btnClearAll) != null);
            StartTour.record(albeVik, ++shot);

            // Clear: the warning first, then the criteria go and the add-criteria panel shows
            click(shown(albeVikRoot, R.id.btnClearAll));
            Dialog clearWarning = ShadowDialog.getLatestDialog();
            StartTour.record(clearWarning, "ClearAllWarning", ++shot);
            assertTrue("asked first", find(clearWarning.getWindow().getDecorView(), main.getString(R.string.SCREENER_CRITERIA_WILL_BE_REMOVED)) != null);
            assertTrue("the criteria kept until confirmed", shows(albeVikRoot, "Price"));
            click(clearWarning.findViewById(R.id.tv_ok));
            StartTour.waitFor(() -> shown(albeVikRoot, R.id.standardScreener) != null);
            StartTour.record(albeVik, ++shot);
            assertFalse("the criteria cleared", shows(albeVikRoot, "Price") || shown(albeVikRoot, R.id.btnClearAll) != null);

            // Region: Europe picked from its menu warns first; confirmed, the region and its exchanges are Europe's
            click(selector(albeVikRoot, R.string.REGION));
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            StartTour.record(menu, "RegionMenu", ++shot);
            click(clickable(find(menu, "Europe")));
            Dialog universeWarning = ShadowDialog.getLatestDialog();
            StartTour.record(universeWarning, "UniverseChangeWarning", ++shot);
            assertTrue("warned first", universeWarning != clearWarning && shows(albeVikRoot, "United States") && !shows(albeVikRoot, "Europe"));
            click(universeWarning.findViewById(R.id.tv_ok));
            StartTour.waitFor(() -> shows(albeVikRoot, "Europe") && shows(albeVikRoot, "EU major exchanges"));
            StartTour.record(albeVik, ++shot);

            // Add criteria: the standard screener's criteria screen; Price from 300, Done: the criterion on the modify screen
            click(shown(albeVikRoot, R.id.standardScreener));
            ShadowActivity.IntentForResult open = shadowOf(albeVik).getNextStartedActivityForResult();
            Activity criteria = Robolectric.buildActivity(ScreenerCriteriaActivity.class, open.intent).setup().visible().get();
            View criteriaRoot = criteria.getWindow().getDecorView();
            StartTour.waitFor(() -> find(criteria.findViewById(R.id.criteriaListPager), "Price") != null);
            click(clickable(find(criteria.findViewById(R.id.criteriaListPager), "Price")));
            StartTour.waitFor(() -> shown(criteriaRoot, R.id.etFrom) != null && ((EditText) shown(criteriaRoot, R.id.etFrom)).length() > 0); // its histogram's range
            EditText from = (EditText) shown(criteriaRoot, R.id.etFrom);
            from.requestFocus();
            from.setText("300");
            criteria.findViewById(R.id.btnDone).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(albeVik).receiveResult(open.intent, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
            StartTour.waitFor(() -> shows(albeVikRoot, "Price") && shown(albeVikRoot, R.id.etFrom) != null);
            assertTrue("the criterion added", "300".equals(String.valueOf(((EditText) shown(albeVikRoot, R.id.etFrom)).getText())));

            // Exchange: the sheet lists Europe's exchanges; IBIS unchecked, Done: AEB, the criterion kept
            click(selector(albeVikRoot, R.string.EXCHANGE));
            Dialog exchanges = ShadowDialog.getLatestDialog();
            View sheet = exchanges.getWindow().getDecorView();
            StartTour.waitFor(() -> find(sheet, "IBIS") != null && find(sheet, "AEB") != null);
            click(clickable(find(sheet, "IBIS")));
            StartTour.record(exchanges, "ExchangeSelector", ++shot);
            click(exchanges.findViewById(R.id.actionButtonEnd));
            StartTour.waitFor(() -> shows(albeVikRoot, "AEB") && !shows(albeVikRoot, "EU major exchanges"));
            StartTour.record(albeVik, ++shot);

            // Save: the stand-in keeps Europe, AEB and Price from 300; the table lists ASML only
            click(albeVik.findViewById(R.id.btnSave));
            StartTour.waitFor(albeVik::isFinishing);
            shadowOf(screener).receiveResult(modify.intent, shadowOf(albeVik).getResultCode(), shadowOf(albeVik).getResultIntent());
            StartTour.waitFor(() -> shows(root, "ASML"));
            StartTour.record(screener, ++shot);
            assertTrue("Europe's stock on AEB listed", shows(root, "ASML") && !shows(root, "SAP") && !shows(root, "MSFT") && !shows(root, "TSLA"));
            String changed = String.valueOf(server.screeners.saved.get(user));
            assertTrue(changed, changed.contains("\"selector\":\"STK.EU\"") && changed.contains("\"locations\":[\"STK.EU.MAJOR.AEB\"]")
                    && changed.contains("{\"code\":\"priceAbove\",\"value\":\"300\"}"));
        } finally {
            server.stop();
            System.clearProperty("standin.columns");
        }
    }

    /** The value of the modify screen's selector row of the label, which takes the tap. */
    static View selector(View root, int label) {
        return ((View) find(root, root.getContext().getString(label)).getParent()).findViewById(R.id.valueSelectorBackground);
    }
}
