/*
 * Walks one signed-in session through the main menu's search to the add-to-watchlists sheet and
 * back, using a StandInServer that is started first and stopped in the finally block. The server's
 * stored pages are checked first, then the main screen's QuotesFragment, which must have picked
 * the new page up. Every asynchronous step is polled: the looper is idled inside a loop bounded by
 * the wall clock, and the assertion after each loop reports any timeout.
 */
package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.quotes2.QuotePage;
import app.quote.QuotePersistentItem;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.edit.WatchlistCreateRenameTest;
import atws.activity.quotes.edit.WatchlistEditTest;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Symbol search from the main menu's SEARCH: "m" typed, the heart of MSFT's stock row opens the
 * add-to-watchlists sheet; MSFT is on the user's watchlist already, so its "New watchlist" tab
 * takes the typed name "Software" and saves: the stand-in keeps a page of that name holding MSFT,
 * and back on the main screen its watchlist pages hold that page with MSFT, and its tab shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddToWatchlistTest {

    @Test
    public void heartOfSearchResultAddsItToTheWatchlist() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // logIn returns the activities it started, in order. The last one is cast to the main
            // screen, so the login has to end there.
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword(), StartTour.OPEN_MS);
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // The menu target only records an activity start. open then builds that activity from
            // the intent the main screen fired.
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Activity search = SymbolSearchTest.open(StartTour.waitForNextStart(main));
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            // Building the search activity beside the main screen does not pause it, so the test
            // pauses it by hand. It is resumed only after the search finishes.
            host.callActivityOnPause(main);
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("m");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            // waitFor gives up silently at its time limit. If the rows never come, the indexing
            // below fails with an exception rather than an assertion.
            SymbolSearchTest.waitFor(() -> list.isShown() && list.getChildCount() > 2);
            ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).findViewById(R.id.hearth_button).performClick();
            // The sheet is looked up by its tag, and polling is needed because the fragment
            // transaction that adds it is committed on a later pass of the looper.
            SymbolSearchTest.waitFor(() -> ((FragmentActivity) search).getSupportFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment") != null);
            AddToWatchlistsBottomSheetDialogFragment sheet = (AddToWatchlistsBottomSheetDialogFragment)
                    ((FragmentActivity) search).getSupportFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment");
            assertNotNull("the add-to-watchlists sheet", sheet);
            RecyclerView pages = sheet.requireView().findViewById(R.id.add_to_watchlists_pages);
            SymbolSearchTest.waitFor(() -> pages.getChildCount() > 0);
            // MSFT is on the user's watchlist already: a new one named "Software" takes it
            ((TabLayout) sheet.requireView().findViewById(R.id.add_to_watchlists_tabs)).getTabAt(1).select();
            // Idling lets the tab change bring up the name field before it is looked up.
            WatchlistEditTest.idle();
            ((TextInputLayout) sheet.requireView().findViewById(R.id.textInputViewHolder)).getEditText().setText("Software");
            StartTour.record(sheet.requireDialog(), "add to watchlists", screens.size() + 1);
            sheet.requireView().findViewById(R.id.add_to_watchlists_save).performClick();
            // Polls for up to 60 s. pageNamed yields the server's id for the page, or null while
            // no page of that name exists.
            for (long end = System.currentTimeMillis() + 60_000; WatchlistCreateRenameTest.pageNamed(server, "Software") == null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            String id = WatchlistCreateRenameTest.pageNamed(server, "Software");
            assertNotNull("the stand-in keeps the new watchlist", id);
            // The page can exist before its contents are saved. A second poll therefore waits
            // until element 1 of the stored page, its body, contains the contract id that the next
            // assertion expects.
            for (long end = System.currentTimeMillis() + 60_000; !server.pagesOf(StandInServer.defaultUser()).get(id)[1].contains("272093") && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            // Comparing the exact string pins the body to a single item carrying only its
            // contract.
            assertEquals("MSFT on it", "{\"I\":[{\"C\":\"272093@NASDAQ\"}]}", server.pagesOf(StandInServer.defaultUser()).get(id)[1]);
            // Either state counts as closed, because the removal may still be in progress when
            // this runs.
            assertTrue("the sheet closes", sheet.isRemoving() || !sheet.isAdded());
            search.finish();
            host.callActivityOnResume(main);
            // onPostResume is protected, so it is reached by reflection with setAccessible.
            // Method.invoke dispatches virtually, so the main screen's own override runs.
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            QuotesFragment quotes = WatchlistEditTest.find(main.getSupportFragmentManager().getFragments());
            // Waits up to 30 s until the page is known and the tab strip has one tab per page.
            // Once that holds, the page index found next is also a valid tab index.
            for (long end = System.currentTimeMillis() + 30_000; (quotes.getHostFragment().indexOfPage("Software") < 0
                    || quotes.tabLayout.getTabCount() < quotes.getHostFragment().getPages().size()) && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            int tab = quotes.getHostFragment().indexOfPage("Software");
            assertTrue("the main screen's watchlist pages hold the new one", tab >= 0);
            // the page shows MSFT once the stand-in's reply to the save carrying it is applied
            for (long end = System.currentTimeMillis() + 60_000; ((QuotePage) quotes.getHostFragment().getPages().get(tab)).getRows().isEmpty() && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            StartTour.record(main, screens.size() + 2);
            QuotePage page = (QuotePage) quotes.getHostFragment().getPages().get(tab);
            // Row 0 must be MSFT, because the new page holds only the item saved from the sheet.
            assertEquals("MSFT on it", "272093@NASDAQ", ((QuotePersistentItem) page.getRows().get(0)).getConIdExText());
            // getText returns a CharSequence, so String.valueOf turns it into a string, and a
            // missing text becomes "null" instead of throwing.
            assertEquals("its tab shows", "Software", String.valueOf(quotes.tabLayout.getTabAt(tab).getText()));
        } finally {
            server.stop();
        }
    }
}
