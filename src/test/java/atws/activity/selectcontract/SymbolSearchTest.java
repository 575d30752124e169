package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.QuotesSearchActivity;
import atws.activity.quotes.edit.WatchlistCreateRenameTest;
import atws.activity.quotes.edit.WatchlistEditTest;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Symbol search from the main menu's SEARCH: "m" typed and searched, the stand-in's matches by
 * symbol (MSFT) and by a word of the name (EUROPEAN MONETARY UNION EURO) are listed; picking MSFT's
 * stock row asks the stand-in for its details and, back on the main screen, opens its contract
 * details. A SIX future is saved from its details' "+" to a new watchlist, "Futures". The
 * watchlist's toolbar search opens the same search as a local one: "s" is headed by its "Go to S on
 * watchlist" row, which hands the text back; the watchlist takes it when it stops next: two of its
 * rows match (SPY, the SIX future), so the quotes search screen lists them; "ms" matches one (MSFT), so
 * the watchlist goes to its page with its row selected and in view. A bond issuer typed
 * ("UST") opens the contract selection from its row; it lists the issuer's bonds, and the one picked
 * and applied opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolSearchTest {

    @Test
    public void typedTextListsMatchesAndPickOpensDetails() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Activity search = open(StartTour.waitForNextStart(main));
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(main);
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("m");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            waitFor(() -> list.isShown() && list.getChildCount() > 2);
            StartTour.record(search, screens.size() + 1);
            List<String> shown = texts(list, new ArrayList<>());
            assertTrue("MSFT listed: " + shown, shown.contains("MSFT"));
            assertTrue("EUR.USD listed: " + shown, shown.contains("EUR.USD"));

            ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
            waitFor(search::isFinishing);
            host.callActivityOnResume(main);
            Intent details = StartTour.waitForNextStart(search);
            assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
            assertEquals("272093@NASDAQ", details.getStringExtra("atws.activity.conidExchange"));

            // a bond issuer: "UST" typed, its row (a bond section) opens the contract selection, which lists the
            // issuer's bonds; the bond picked and applied, the search opens its details
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Activity bondSearch = open(StartTour.waitForNextStart(main));
            host.callActivityOnPause(main);
            ((EditText) bondSearch.findViewById(R.id.EditTextContractSelect)).setText("UST");
            View typeAhead = bondSearch.findViewById(R.id.type_ahead_pager);
            waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            ((View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            Intent selectIntent = StartTour.waitForNextStart(bondSearch);
            Activity select = open(selectIntent);
            RecyclerView bonds = select.findViewById(R.id.contractListView);
            waitFor(() -> texts(bonds, new ArrayList<>()).stream().filter(t -> t.startsWith("UST ")).count() == 3);
            StartTour.record(select, screens.size() + 4);
            List<String> listedBonds = texts(bonds, new ArrayList<>());
            String picked = listedBonds.stream().filter(t -> t.startsWith("UST ")).skip(1).findFirst().get();
            ((View) bonds.getChildAt(2).findViewById(R.id.contract_label).getParent()).performClick();
            bonds.findViewById(R.id.apply_button).performClick();
            waitFor(select::isFinishing);
            shadowOf(bondSearch).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
            host.callActivityOnResume(main);
            Intent bondDetails = StartTour.waitForNextStart(bondSearch);
            assertEquals(ContractDetailsActivity2.class.getName(), bondDetails.getComponent().getClassName());
            assertTrue(bondDetails.getStringExtra("atws.activity.conidExchange"), bondDetails.getStringExtra("atws.activity.conidExchange").endsWith(":CF:" + picked));
            Activity bondInfo = open(bondDetails);
            waitFor(() -> texts(bondInfo.getWindow().getDecorView(), new ArrayList<>()).contains("UST BOND"));
            StartTour.record(bondInfo, screens.size() + 5);
            assertTrue(texts(bondInfo.getWindow().getDecorView(), new ArrayList<>()).contains("UST BOND"));

            // a SIX future saved from its details' "+" to a new watchlist, "Futures"
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Activity sixSearch = open(StartTour.waitForNextStart(main));
            host.callActivityOnPause(main);
            EditText sixField = sixSearch.findViewById(R.id.EditTextContractSelect);
            sixField.setText("six");
            sixField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView sixList = sixSearch.findViewById(R.id.query_result_list);
            waitFor(() -> sixList.isShown() && sixList.getChildCount() > 1);
            ((ViewGroup) sixList.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
            waitFor(sixSearch::isFinishing);
            host.callActivityOnResume(main);
            FragmentActivity future = (FragmentActivity) open(StartTour.waitForNextStart(sixSearch));
            host.callActivityOnPause(main);
            future.findViewById(R.id.labelText).performClick();
            waitFor(() -> future.getSupportFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment") != null);
            AddToWatchlistsBottomSheetDialogFragment sheet = (AddToWatchlistsBottomSheetDialogFragment)
                    future.getSupportFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment");
            waitFor(() -> sheet.getView() != null);
            ((TabLayout) sheet.requireView().findViewById(R.id.add_to_watchlists_tabs)).getTabAt(1).select();
            WatchlistEditTest.idle();
            ((TextInputLayout) sheet.requireView().findViewById(R.id.textInputViewHolder)).getEditText().setText("Futures");
            sheet.requireView().findViewById(R.id.add_to_watchlists_save).performClick();
            waitFor(() -> WatchlistCreateRenameTest.pageNamed(server, "Futures") != null
                    && server.pagesOf(StandInServer.defaultUser()).get(WatchlistCreateRenameTest.pageNamed(server, "Futures"))[1].contains("\"C\""));
            future.finish();
            host.callActivityOnResume(main);
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            QuotesFragment quotes = WatchlistEditTest.find(main.getSupportFragmentManager().getFragments());
            waitFor(() -> quotes.getHostFragment().indexOfPage("Futures") >= 0 && quotes.tabLayout.getTabCount() == quotes.getHostFragment().getPages().size()
                    && !((QuotePage) quotes.getHostFragment().getPages().get(quotes.getHostFragment().indexOfPage("Futures"))).getRows().isEmpty());
            // its tab picked: the page shows the future (its row takes the symbol from its quote)
            quotes.tabLayout.getTabAt(quotes.getHostFragment().indexOfPage("Futures")).select();
            QuotePersistentItem six = (QuotePersistentItem) ((QuotePage) quotes.getHostFragment().getPages().get(quotes.getHostFragment().indexOfPage("Futures"))).getRows().get(0);
            waitFor(() -> "SIX".equals(six.getDescription1()));

            // the watchlist's own search (its toolbar's search): an empty query lists nothing; "s" is headed by the
            // row that goes to S on the watchlist, which hands the text back to the watchlist
            main.getToolbar().getSearchView().performClick();
            Intent localIntent = StartTour.waitForNextStart(main);
            Activity local = open(localIntent);
            host.callActivityOnPause(main); // the search covers the main screen
            host.callActivityOnStop(main);
            EditText localField = local.findViewById(R.id.EditTextContractSelect);
            RecyclerView localList = local.findViewById(R.id.query_result_list);
            localField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("an empty query lists nothing", 0, localList.getChildCount());
            localField.setText("s");
            localField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> localList.isShown() && localList.getChildCount() > 2);
            StartTour.record(local, screens.size() + 2);
            assertEquals("Go to S on watchlist", ((TextView) localList.getChildAt(1).findViewById(R.id.text)).getText().toString());
            assertTrue(texts(localList, new ArrayList<>()).contains("SPY"));
            localList.getChildAt(1).performClick();
            waitFor(local::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
            assertEquals("s", shadowOf(local).getResultIntent().getStringExtra("atws.selectcontract.local_search_text"));

            // back on the main screen (started, the result handed back, resumed) the watchlist keeps the text as its
            // deferred search result and acts on it when it stops next (the user leaves the screen)
            host.callActivityOnRestart(main);
            host.callActivityOnStart(main);
            shadowOf(main).receiveResult(localIntent, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
            host.callActivityOnResume(main);
            assertNotNull("the watchlist keeps the search's result", quotes.pendingDetailsAction);
            host.callActivityOnPause(main);
            host.callActivityOnStop(main);
            assertNull("the watchlist took the result as it stopped", quotes.pendingDetailsAction);
            // "s" matches two of its rows (SPY, the SIX future): the quotes search lists them
            Intent resultsIntent = StartTour.waitForNextStart(main);
            assertEquals(QuotesSearchActivity.class.getName(), resultsIntent.getComponent().getClassName());
            Activity results = open(resultsIntent);
            waitFor(() -> texts(results.getWindow().getDecorView(), new ArrayList<>()).containsAll(List.of("SPY", "SIX")));
            StartTour.record(results, screens.size() + 3);
            List<String> listed = texts(results.getWindow().getDecorView(), new ArrayList<>());
            assertTrue("SPY and the SIX future listed: " + listed, listed.containsAll(List.of("SPY", "SIX")));
            assertTrue("nothing else: " + listed, !listed.contains("MSFT") && !listed.contains("AAPL"));

            // "ms" (its "Go to MS on watchlist" row picked) matches one row, MSFT: the watchlist goes to its page
            // (from the Futures page) and selects its row, in view
            results.finish();
            host.callActivityOnRestart(main);
            host.callActivityOnStart(main);
            host.callActivityOnResume(main);
            main.getToolbar().getSearchView().performClick();
            Intent msIntent = StartTour.waitForNextStart(main);
            Activity msSearch = open(msIntent);
            host.callActivityOnPause(main);
            host.callActivityOnStop(main);
            ((EditText) msSearch.findViewById(R.id.EditTextContractSelect)).setText("ms");
            ((EditText) msSearch.findViewById(R.id.EditTextContractSelect)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView msList = msSearch.findViewById(R.id.query_result_list);
            waitFor(() -> msList.isShown() && msList.getChildCount() > 1);
            assertEquals("Go to MS on watchlist", ((TextView) msList.getChildAt(1).findViewById(R.id.text)).getText().toString());
            msList.getChildAt(1).performClick();
            waitFor(msSearch::isFinishing);
            host.callActivityOnRestart(main);
            host.callActivityOnStart(main);
            shadowOf(main).receiveResult(msIntent, shadowOf(msSearch).getResultCode(), shadowOf(msSearch).getResultIntent());
            host.callActivityOnResume(main);
            host.callActivityOnPause(main);
            host.callActivityOnStop(main); // the watchlist takes the result as it stops
            host.callActivityOnRestart(main);
            host.callActivityOnStart(main);
            host.callActivityOnResume(main);
            waitFor(() -> quotes.getAdapter().getExpandedRowOrNull() != null);
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message); // the menu's tip, shown again
            if (tip != null) {
                tip.performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartTour.record(main, screens.size() + 6);
            assertEquals("272093@NASDAQ", ((QuotesTableRow) quotes.getAdapter().getExpandedRowOrNull()).getSpec());
            assertTrue(texts(quotes.getTableHolder().getRecyclerView(), new ArrayList<>()).contains("MSFT"));
        } finally {
            server.stop();
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
