package atws.activity.screenersv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static atws.activity.scanners.StockScannerTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity;
import atws.activity.screenersv2.eldero.edit.EldeRoEditActivity;
import atws.activity.screenersv2.eldero.modify.AlbeVikActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Trade menu's Screener opens the screener on its Stocks category: its first screener (Top %
 * gainers) lists the stand-in's stocks with their prices; Add criteria, the standard screener: the
 * criteria screen lists the stand-in's criteria; Price switched on, 300 typed as its lowest value,
 * Done: the list holds only the stock priced above 300. Saved under a typed name: the
 * stand-in receives it once and keeps it with its criteria. My selvetro lists it; opened, its table lists the stock above 300; Modify: renamed and
 * its lowest price changed to 200, saved: the table lists the stocks above 200. Its Change % column
 * sorted the other way and saved: the stand-in keeps the sort, and the table opened again shows it.
 * The toolbar's delete icon asks first: cancelled, the screener stays; confirmed, the stand-in
 * drops it and My selvetro no longer lists it. My selvetro's Edit deletes the one saved earlier.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenerTest {

    @Test
    public void screenerListsTheStocksThatMeetTheCriteria() throws Exception {
        System.setProperty("standin.columns", "true"); // the columns of the screener's tables
        StandInServer server = StandInServer.start(0);
        try {
            Map<String, String> mine = new ConcurrentHashMap<>(Map.of("S1", // the user's screeners at the stand-in: one saved earlier
                    "{\"id\":\"S1\",\"hash\":1,\"name\":\"Earlier one\",\"selector\":\"STK.US\",\"locations\":[\"STK.US.MAJOR\"],\"filters\":[]}"));
            server.screeners.saved.put(StandInServer.defaultUser(), mine);
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            int shot = screens.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            StartTour.waitFor(() -> find(main.getWindow().getDecorView(), main.getString(R.string.SCREENER)) != null);
            click(clickable(find(main.getWindow().getDecorView(), main.getString(R.string.SCREENER))));
            Activity screener = Robolectric.buildActivity(ScreenerActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            View root = screener.getWindow().getDecorView();
            StartTour.waitFor(() -> shows(root, "AAPL") && shows(root, "MSFT") && shows(root, "TSLA"));
            StartTour.record(screener, ++shot);
            assertTrue("the stand-in's stocks listed", shows(root, "AAPL") && shows(root, "MSFT") && shows(root, "TSLA"));
            assertFalse("the ETF is no stock of the screener", shows(root, "SPY"));

            // Add criteria: the standard screener's criteria screen
            ViewGroup chips = screener.findViewById(R.id.rvCriteriaChips);
            chips.getChildAt(0).performClick();
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.standardScreener) != null);
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(R.id.standardScreener).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult open = shadowOf(screener).getNextStartedActivityForResult();
            Activity criteria = Robolectric.buildActivity(ScreenerCriteriaActivity.class, open.intent).setup().visible().get();
            View criteriaRoot = criteria.getWindow().getDecorView();
            View criteriaList = criteria.findViewById(R.id.criteriaListPager);
            StartTour.waitFor(() -> find(criteriaList, "Price") != null);
            // Price switched on, 300 typed as its lowest value, Done: the list holds the stock priced above 300
            click(clickable(find(criteriaList, "Price")));
            StartTour.waitFor(() -> shown(criteriaRoot, R.id.etFrom) != null && ((EditText) shown(criteriaRoot, R.id.etFrom)).length() > 0); // its histogram's range
            EditText from = (EditText) shown(criteriaRoot, R.id.etFrom);
            from.requestFocus();
            from.setText("300");
            StartTour.record(criteria, ++shot);
            criteria.findViewById(R.id.btnDone).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the criteria screen is done", criteria.isFinishing());
            shadowOf(screener).receiveResult(open.intent, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
            StartTour.waitFor(() -> shows(root, "MSFT") && !shows(root, "AAPL") && !shows(root, "TSLA"));
            StartTour.record(screener, ++shot);
            assertTrue("the stock priced above 300 listed", shows(root, "MSFT"));
            assertFalse("the stocks below 300 left out", shows(root, "AAPL") || shows(root, "TSLA"));

            // Save: the save menu's Save screener, the name typed; the stand-in keeps the screener with its criteria
            click(screener.findViewById(R.id.btnAction));
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().findViewById(R.id.saveScreenerContainer) != null);
            click(ShadowDialog.getLatestDialog().findViewById(R.id.saveScreenerContainer));
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_input) != null);
            Dialog name = ShadowDialog.getLatestDialog();
            ((EditText) name.findViewById(R.id.et_input)).setText("Above 300");
            StartTour.record(name, "SaveScreener", ++shot);
            click(name.findViewById(R.id.tv_ok));
            StartTour.waitFor(() -> shows(root, "Above 300 has been saved"));
            StartTour.record(screener, ++shot);
            String saved = String.valueOf(server.screeners.saved.get(StandInServer.defaultUser()));
            assertTrue(saved, saved.contains("\"name\":\"Above 300\"") && saved.contains("{\"code\":\"priceAbove\",\"value\":\"300\"}"));
            assertEquals("the stand-in received the save once", Integer.valueOf(1), server.screeners.requests.get("POST saved"));
            assertEquals(saved, 1, saved.split("\"name\":\"Above 300\"", -1).length - 1);

            // My selvetro lists it; opened, its table lists the stock priced above 300
            click(screener.findViewById(com.google.android.material.R.id.snackbar_action));
            StartTour.waitFor(() -> find(shown(root, R.id.rvList), "Above 300") != null);
            StartTour.record(screener, ++shot);
            click(clickable(find(shown(root, R.id.rvList), "Above 300")));
            StartTour.waitFor(() -> shows(root, "MSFT") && shown(root, R.id.btnAction) != null);
            StartTour.record(screener, ++shot);
            assertTrue("the saved screener's table", shows(root, "MSFT") && !shows(root, "TSLA") && !shows(root, "AAPL"));

            // Modify: renamed, its lowest price 200 typed, Save: the stand-in keeps the change, and the table lists the stocks above 200
            click(screener.findViewById(R.id.btnAction));
            ShadowActivity.IntentForResult modify = shadowOf(screener).getNextStartedActivityForResult();
            Activity albeVik = Robolectric.buildActivity(AlbeVikActivity.class, modify.intent).setup().visible().get();
            View albeVikRoot = albeVik.getWindow().getDecorView();
            StartTour.waitFor(() -> shows(albeVikRoot, "Price") && shown(albeVikRoot, R.id.etFrom) != null);
            ((EditText) albeVik.findViewById(R.id.etInput)).setText("Above 200");
            EditText lowest = (EditText) shown(albeVikRoot, R.id.etFrom);
            lowest.requestFocus();
            lowest.setText("200");
            StartTour.record(albeVik, ++shot);
            click(albeVik.findViewById(R.id.btnSave));
            StartTour.waitFor(albeVik::isFinishing);
            assertTrue("the changed screener saved", albeVik.isFinishing());
            shadowOf(screener).receiveResult(modify.intent, shadowOf(albeVik).getResultCode(), shadowOf(albeVik).getResultIntent());
            StartTour.waitFor(() -> shows(root, "MSFT") && shows(root, "TSLA"));
            StartTour.record(screener, ++shot);
            assertTrue("the stocks above 200 listed", shows(root, "Above 200") && shows(root, "MSFT") && shows(root, "TSLA") && !shows(root, "AAPL"));
            assertEquals("Above 200 has been updated", ShadowToast.getTextOfLatestToast());
            String changed = String.valueOf(server.screeners.saved.get(StandInServer.defaultUser()));
            assertTrue(changed, changed.contains("\"name\":\"Above 200\"") && changed.contains("{\"code\":\"priceAbove\",\"value\":\"200\"}"));

            // Sort: the Change % column tapped (its ascending order), the new sort saved: the stand-in keeps it, and it comes back on the screener opened again
            click(clickable(find(shown(root, R.id.rvHeader), "CHANGE %")));
            StartTour.waitFor(() -> dialog("Save changes") != null);
            StartTour.record(dialog("Save changes"), "SaveColumnSort", ++shot);
            click(dialog("Save changes").findViewById(R.id.tv_ok));
            StartTour.waitFor(() -> String.valueOf(mine).contains("\"scanner\":\"TOP_PERC_LOSE\""));
            screener.onBackPressed();
            StartTour.waitFor(() -> find(shown(root, R.id.rvList), "Above 200") != null);
            click(clickable(find(shown(root, R.id.rvList), "Above 200")));
            StartTour.waitFor(() -> shows(root, "MSFT") && shows(root, "TSLA") && shown(root, R.id.sortAscending) != null);
            StartTour.record(screener, ++shot);
            assertTrue("the saved ascending sort", shown(root, R.id.sortAscending) != null && shown(root, R.id.sortDescending) == null);

            // Delete: the toolbar's delete icon asks first; cancelled, the screener stays
            click(screener.findViewById(R.id.ivAction));
            StartTour.waitFor(() -> dialog("Are you sure") != null);
            StartTour.record(dialog("Are you sure"), "DeleteScreener", ++shot);
            click(dialog("Are you sure").findViewById(R.id.tv_cancel));
            assertTrue("kept", mine.size() == 2 && shows(root, "Above 200") && shows(root, "MSFT"));
            // confirmed: the stand-in drops it, and My selvetro, shown again, no longer lists it
            click(screener.findViewById(R.id.ivAction));
            StartTour.waitFor(() -> dialog("Are you sure") != null);
            click(dialog("Are you sure").findViewById(R.id.tv_ok));
            StartTour.waitFor(() -> mine.size() == 1 && find(shown(root, R.id.rvList), "Earlier one") != null && find(shown(root, R.id.rvList), "Above 200") == null);
            StartTour.record(screener, ++shot);
            assertFalse("deleted", String.valueOf(mine).contains("Above 200") || shows(root, "Above 200") || shows(root, "MSFT"));

            // My selvetro's Edit: the other screener's remove icon, Done: the stand-in drops it too, and My selvetro lists none
            click(screener.findViewById(R.id.btnAction));
            Activity edit = Robolectric.buildActivity(EldeRoEditActivity.class, shadowOf(screener).getNextStartedActivity()).setup().visible().get();
            View editRoot = edit.getWindow().getDecorView();
            StartTour.waitFor(() -> shows(editRoot, "Earlier one"));
            StartTour.record(edit, ++shot);
            click(((View) find(editRoot, "Earlier one").getParent()).findViewById(R.id.removeIcon));
            click(edit.findViewById(R.id.btnDone));
            StartTour.waitFor(() -> edit.isFinishing() && mine.isEmpty() && shown(root, R.id.svEmptyState) != null);
            StartTour.record(screener, ++shot);
            assertTrue("deleted through Edit", edit.isFinishing() && mine.isEmpty() && !shows(root, "Earlier one"));
        } finally {
            server.stop();
            System.clearProperty("standin.columns");
        }
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view, or its nearest parent, that takes a tap. */
    static View clickable(View view) {
        return view.hasOnClickListeners() || !(view.getParent() instanceof View) ? view : clickable((View) view.getParent());
    }

    /** Whether the screen, laid out as a phone screen, shows the text. */
    static boolean shows(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text) != null;
    }

    /** The shown dialog, when it shows the text. */
    static Dialog dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null ? dialog : null;
    }

    /** The shown view of the id. */
    static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
