/*
 * Runs the quote web-section editor of ContractDetailsActivity4 from start to finish against a
 * local StandInServer. It logs in, opens the details of the first watchlist row and opens the
 * editor through the screen's Customize quote menu entry. It then moves one row, ticks another,
 * saves through the toolbar's navigation button, checks the record's visible section list and
 * opens the editor again. The static helpers hold no state: customize finds the menu entry,
 * openEditor runs it and builds the editor once its list has rows, rows takes a snapshot of the
 * shown rows and index searches such a snapshot.
 */
package atws.activity.contractdetails2;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetails4SectionsHelper;
import atws.activity.contractdetails4.ContractDetails4WebSectionEditActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The newer details screen's web-section editor: AAPL's quote names the widgets of its quote web
 * section (the stand-in's field 9337), so the screen's menu offers "Customize quote"; in the editor
 * Dividends is dragged to the top of the widgets and Analyst ratings is ticked, saved (the page then asks
 * its web app for the ticked widgets in that order); the editor
 * opened again from the screen shows the widgets in that order with that tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractDetails4SectionEditTest {

    @Test
    public void customizeQuoteSections() throws Exception {
        // The property is set before the server starts and cleared in the finally block, so it
        // does not reach other tests run in the same JVM.
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen of the login tour is the main screen that holds the watchlist.
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            // Selecting row 0 only records a start request; waitForNextStart returns that intent,
            // and the test builds the details activity from it by hand.
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, intent).setup().visible().get();
            // The wait also covers the menu entry, because openEditor dereferences the result of
            // customize without a null check.
            ContractDetailsTest.waitFor(() -> details.getActiveFragment() != null && customize(details) != null);
            StartTour.record(details, screens.size() + 1);

            org.robolectric.android.controller.ActivityController<ContractDetails4WebSectionEditActivity> opened = openEditor(details);
            ContractDetails4WebSectionEditActivity editor = opened.get();
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            List<String> first = rows(rows);
            // These are child positions in the first snapshot; they are used as adapter positions,
            // which holds while the list shows its first row at the top.
            int dividends = index(first, "Dividends");
            int keyRatios = index(first, "Key ratios");
            // Calling onMove with Dividends as source and Key ratios as target places Dividends at
            // the target's position, where a drag would drop it. For example, with Key ratios at 0
            // and Dividends at 3, Dividends ends at 0, which the assertion below checks.
            new atws.activity.quotes.edit.QuotesPageEditTouchCallback(editor.getAdapter()).onMove(rows,
                    rows.findViewHolderForAdapterPosition(dividends), rows.findViewHolderForAdapterPosition(keyRatios));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The index is looked up again after the move, because the rows' positions have
            // shifted.
            rows.getChildAt(index(rows(rows), "Analyst ratings")).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            List<String> edited = rows(rows);
            assertEquals(keyRatios, index(edited, "Dividends"));
            StartTour.record(editor, screens.size() + 2);
            // The navigation button saves and finishes the editor; after isFinishing, the test
            // drives the controller through pause, stop and destroy itself, since finish alone
            // does not advance a Robolectric controller's lifecycle.
            editor.getToolbar().getNavigationView().performClick();
            ContractDetailsTest.waitFor(editor::isFinishing);
            opened.pause().stop().destroy();
            // the page asks its web app for the ticked widgets, in the edited order
            String tabId = editor.getIntent().getStringExtra("atws.contractdetails4.tabId");
            List<String> ticked = new ArrayList<>();
            for (String row : edited) {
                // The section tag comes from the row title: the tick is removed, the text is
                // lower-cased and spaces become underscores. For example, "Analyst ratings ✓"
                // gives analyst_ratings. Only ticked rows whose tag is one of the tab's section
                // ids are kept, in the edited order.
                String tag = row.replace(" ✓", "").toLowerCase().replace(' ', '_');
                if (row.endsWith(" ✓") && ContractDetails4SectionsHelper.getSectionIds(aapl, tabId).contains(tag)) {
                    ticked.add(tag);
                }
            }
            assertEquals(ticked, ContractDetails4SectionsHelper.getVisibleSections(aapl, tabId));
            Thread.sleep(600); // the app drops a second start of a screen within half a second

            ContractDetails4WebSectionEditActivity again = openEditor(details).get();
            RecyclerView kept = again.findViewById(R.id.recyclerView);
            StartTour.record(again, screens.size() + 3);
            // The whole snapshot is compared, so both the order and every tick must have survived
            // the save.
            assertEquals(edited, rows(kept));
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    /**
     * Returns null while the menu has no entry with the Customize quote title; the cast treats
     * every menu item as a PageConfigContext.
     */
    static PageConfigContext customize(ContractDetailsActivity4 details) {
        return ((List<PageConfigContext>) details.getMenuItems()).stream()
                .filter(c -> details.getString(R.string.CUSTOMIZE_QUOTE).equals(c.getTitle())).findFirst().orElse(null);
    }

    /**
     * Returns the controller rather than the activity, so a caller can later drive the editor's
     * lifecycle.
     */
    static org.robolectric.android.controller.ActivityController<ContractDetails4WebSectionEditActivity> openEditor(ContractDetailsActivity4 details) throws Exception {
        customize(details).getAction().run();
        Intent editorIntent = StartTour.waitForNextStart(details);
        org.robolectric.android.controller.ActivityController<ContractDetails4WebSectionEditActivity> controller =
                Robolectric.buildActivity(ContractDetails4WebSectionEditActivity.class, editorIntent).setup().visible();
        ContractDetails4WebSectionEditActivity editor = controller.get();
        // under load the screen's content may come a little later
        ContractDetailsTest.waitFor(() -> editor.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) editor.findViewById(R.id.recyclerView)).getChildCount() > 0);
        return controller;
    }

    /**
     * Compares titles without the tick mark; returns -1 when no row has that title.
     */
    static int index(List<String> rows, String title) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).replace(" ✓", "").equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Each row's title and its tick, as the editor shows them. */
    static List<String> rows(RecyclerView rows) {
        // Only attached child views are read, so rows scrolled out of view are not part of the
        // snapshot.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox check = rows.getChildAt(i).findViewById(R.id.check_id);
            String title = ((TextView) rows.getChildAt(i).findViewById(R.id.row_text)).getText().toString();
            shown.add(check.isChecked() ? title + " ✓" : title);
        }
        return shown;
    }
}
