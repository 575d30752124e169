package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.contract.selection.ContractSelectedParcelable;
import atws.StartTour;
import androidx.recyclerview.widget.RecyclerView;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.edit.WatchlistCreateRenameTest;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stock scanner, opened from the watchlist's menu: the filters screen shows the scans and price
 * bands the stand-in offers; "Top % gainers" and "$100 to $300" chosen, its action lists the
 * stand-in's matches (the stocks priced in that band) with their quotes; all selected, "Save to"
 * puts them on a new watchlist "Gainers" at the stand-in. Back on the
 * filters (the results screen's filters button), the band changed to "Under $10", which no stock
 * meets: the empty result is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockScannerTest {

    @Test
    public void scanListsTheStandInsMatchesWithQuotes() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // The last screen of the login tour is the main screen holding the watchlist.
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // The watchlist fragment may be nested inside other fragments, so the search is
            // recursive; its menu items are matched by their localized title and the scanner
            // entry's action starts the filters screen.
            QuotesFragment quotes = find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            for (PageConfigContext item : quotes.getMenuItems()) {
                if (main.getString(R.string.STOCK_SCANNER).equals(item.getTitle())) {
                    item.getAction().run();
                }
            }
            // Robolectric does not launch started activities by itself, so the captured intent is
            // built into a live activity here.
            Activity filters = open(shadowOf(main).getNextStartedActivity());
            pick(filters, "Top % gainers", "$100 to $300");
            StartTour.record(filters, screens.size() + 1);
            filters.findViewById(R.id.searchButton).performClick();
            Activity results = open(shadowOf(filters).getNextStartedActivity());
            // Both symbols must be drawn before the conids are read, otherwise the quotes list may
            // not have its arguments yet.
            waitFor(() -> shows(results, "AAPL") && shows(results, "TSLA"));
            StartTour.record(results, screens.size() + 2);
            // Comparing as sets ignores the order and any repeated conids across several quotes
            // fragments.
            assertEquals("the stand-in's matches handed to the list: AAPL and TSLA (MSFT and SPY are above $300)",
                    Set.of("265598", "76792991"), new HashSet<>(listed(results)));
            assertTrue("the matches are listed with their quotes' symbols", shows(results, "AAPL") && shows(results, "TSLA"));

            // The first click may only untick a box that was shown ticked early, so the state is
            // checked and clicked again if needed.
            CheckBox all = results.findViewById(R.id.select_all);
            all.performClick();
            if (!all.isChecked()) {
                all.performClick(); // it showed ticked while the screen waited for the matches
            }
            results.findViewById(R.id.save_to).performClick();
            // The first fragment of the results screen is taken as the scanner, which hosts both
            // the quotes list and the save sheet as children.
            Fragment scanner = ((FragmentActivity) results).getSupportFragmentManager().getFragments().get(0);
            waitFor(() -> scanner.getChildFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment") != null);
            AddToWatchlistsBottomSheetDialogFragment sheet = (AddToWatchlistsBottomSheetDialogFragment) scanner.getChildFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment");
            // The sheet's page list must be filled before switching tabs; the second tab is where
            // a new watchlist name is typed.
            waitFor(() -> ((RecyclerView) sheet.requireView().findViewById(R.id.add_to_watchlists_pages)).getChildCount() > 0);
            ((TabLayout) sheet.requireView().findViewById(R.id.add_to_watchlists_tabs)).getTabAt(1).select();
            // Idling lets the tab switch show the name field before text is set.
            shadowOf(Looper.getMainLooper()).idle();
            ((TextInputLayout) sheet.requireView().findViewById(R.id.textInputViewHolder)).getEditText().setText("Gainers");
            sheet.requireView().findViewById(R.id.add_to_watchlists_save).performClick();
            // Waiting on the page name alone is not enough, because the page can be created before
            // its contracts are stored; the data at index 1 is polled until it holds the second
            // match.
            waitFor(() -> WatchlistCreateRenameTest.pageNamed(server, "Gainers") != null
                    && server.pagesOf(StandInServer.defaultUser()).get(WatchlistCreateRenameTest.pageNamed(server, "Gainers"))[1].contains("76792991"));
            String saved = server.pagesOf(StandInServer.defaultUser()).get(WatchlistCreateRenameTest.pageNamed(server, "Gainers"))[1];
            assertTrue("both matches on the new watchlist at the stand-in: " + saved, saved.contains("265598") && saved.contains("76792991"));

            // The filters button opens a fresh filters screen rather than returning to the old
            // one.
            results.findViewById(R.id.filters).performClick();
            Activity again = open(shadowOf(results).getNextStartedActivity());
            // Tapping the selected "$100 to $300" chip first clears it, so that "Under $10"
            // becomes the only band.
            pick(again, "$100 to $300", "Under $10");
            again.findViewById(R.id.searchButton).performClick();
            Activity empty = open(shadowOf(again).getNextStartedActivity());
            waitFor(() -> shows(empty, empty.getString(R.string.SCANNER_RESULT_IS_EMPTY)));
            StartTour.record(empty, screens.size() + 3);
            assertTrue("the empty result is shown", shows(empty, empty.getString(R.string.SCANNER_RESULT_IS_EMPTY)));
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
    }

    /** The conids of the contracts the results screen hands to its quotes list. */
    static List<String> listed(Activity results) {
        // Each conidExchange string is split at "@", keeping only the part before the first "@",
        // or the whole string when there is none.
        List<String> conids = new ArrayList<>();
        Fragment scanner = ((FragmentActivity) results).getSupportFragmentManager().getFragments().get(0);
        for (Fragment quotes : scanner.getChildFragmentManager().getFragments()) {
            // The contracts come from each child fragment's arguments, so a child without that
            // array would throw here.
            for (Parcelable p : quotes.requireArguments().getParcelableArray("atws.quotes.contracts")) {
                conids.add(((ContractSelectedParcelable) p).conidExchange().split("@")[0]);
            }
        }
        return conids;
    }

    static QuotesFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // The search is depth first, and the first QuotesFragment found in fragment order
            // wins.
            QuotesFragment q = f instanceof QuotesFragment ? (QuotesFragment) f : find(f.getChildFragmentManager().getFragments());
            if (q != null) {
                return q;
            }
        }
        return null;
    }

    /** Taps the filter chips of the texts, once the filters came. */
    static void pick(Activity filters, String... texts) throws InterruptedException {
        // Each chip is awaited and tapped in the given order, idling after every tap so the next
        // chip reflects the previous choice.
        for (String text : texts) {
            waitFor(() -> shows(filters, text));
            find(filters.getWindow().getDecorView(), text).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the screen, laid out as a phone screen (as StartTour records it), shows the text. */
    static boolean shows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 1080 by 1920 size is needed first, because isShown
        // and a chip's text depend on a completed layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text) != null;
    }

    /** The shown text view whose text is the text (a chip draws its text itself). */
    public static View find(View view, String text) {
        // Views that are not shown count as having no text, so hidden copies of a label are
        // skipped.
        String shown = view instanceof TextView && view.isShown() ? String.valueOf(((TextView) view).getText()) : "";
        // A prefix match followed by a space or a newline also counts, so "AAPL" finds a view
        // reading "AAPL NASDAQ" but not one reading "AAPLX".
        if (shown.equals(text) || shown.startsWith(text + " ") || shown.startsWith(text + "\n")) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Activity open(Intent intent) throws Exception {
        // The activity class is loaded by the name in the intent's component, so the intent must
        // have one; a null intent from getNextStartedActivity fails here.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        // Idling one second lets the work posted during creation run before callers inspect the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round; between rounds the looper runs 100 ms of
        // posted work and the thread sleeps 50 ms so that background replies can arrive.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
