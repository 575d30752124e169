/*
 * Checks two actions of the older details screen (ContractDetailsActivity2) against a local
 * StandInServer: the add-to-watchlist sheet behind the More label, and the menu's Buy entry. The
 * test opens the first watchlist row's details from the main screen and finds the sheet through
 * the sheet and pages helpers, which look it up by fragment tag and return null until it is
 * attached and has a view. It types a page name on the sheet's second tab, saves, and then reads
 * the persistent store. Buy's action starts OrderEditActivity, which is built from the recorded
 * intent and checked for the contract and the order side.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.contract.selection.ContractSelectedParcelable;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.persistent.LocalWatchlist;
import app.quote.QuotePersistentItem;
import backend.StandInServer;
import session.ActiveSession;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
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
 * The contract details' actions, from AAPL's details opened by its watchlist row: the "More" label
 * opens the add-to-watchlist sheet, which lists the stored page (Stand-in, ticked: it holds AAPL);
 * a new watchlist named "Tech" is typed and saved, and the user's watchlists then hold a page "Tech"
 * with AAPL. The menu's Buy opens the order ticket for AAPL on the buy side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractDetailsActionsTest {

    @Test
    public void addToWatchlistAndBuyFromDetails() throws Exception {
        // The server is stopped in the finally block, so a failing assertion does not leave it
        // running.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            // The watchlist's first row is only selected once this record has a last price.
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().visible().get();
            View more = details.findViewById(R.id.labelText);
            // waitFor idles the main looper while it polls, so the details screen gets to load and
            // lay out the label before the click.
            ContractDetailsTest.waitFor(more::isShown);

            more.performClick();
            // Both checks are needed: pages returns null until the sheet's view exists, and a
            // child count above zero means its page rows are bound.
            ContractDetailsTest.waitFor(() -> pages(details) != null && pages(details).getChildCount() > 0);
            DialogFragment sheet = sheet(details);
            StartTour.record(sheet.requireDialog(), "AddToWatchlists", screens.size() + 1);
            // texts collects, depth first, the text of every TextView under the list that is
            // shown.
            List<String> listed = ContractDetailsTest.texts(pages(details), new ArrayList<>());
            assertTrue(listed.toString(), listed.contains("Stand-in"));
            TabLayout tabs = sheet.requireView().findViewById(R.id.add_to_watchlists_tabs);
            // Selecting the second tab is what brings up the name field, which is awaited before
            // typing.
            tabs.getTabAt(1).select();
            ContractDetailsTest.waitFor(() -> sheet.requireView().findViewById(R.id.textInputViewHolder).isShown());
            EditText name = ((TextInputLayout) sheet.requireView().findViewById(R.id.textInputViewHolder)).getEditText();
            name.setText("Tech");
            sheet.requireView().findViewById(R.id.add_to_watchlists_save).performClick();
            // The sheet's fragment is gone once the save completes, so waiting for null orders the
            // store read after the save.
            ContractDetailsTest.waitFor(() -> sheet(details) == null);
            // findFirst().get() throws when no page is named Tech, which fails the test.
            LocalWatchlist tech = ActiveSession.getPersistentStore().quotePages().stream().filter(p -> p.pageName().equals("Tech")).findFirst().get();
            assertEquals("265598@NASDAQ", ((QuotePersistentItem) tech.quotes().get(0)).getConIdExText());

            // The entry is found by its automation id rather than by its title.
            PageConfigContext buy = ((List<PageConfigContext>) details.getMenuItems()).stream()
                    .filter(c -> "Buy".equals(c.getAutomationId())).findFirst().get();
            buy.getAction().run();
            Intent order = StartTour.waitForNextStart(details);
            assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
            OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, order).setup().visible().get();
            OrderEntryDataHolder form = ((OrderEditFragment) ticket.getMainFragment()).getOrderHolder();
            ContractDetailsTest.waitFor(form::isRulesLoaded);
            StartTour.record(ticket, screens.size() + 2);
            // The contract is read back from the intent's parcelable extra, not from the ticket's
            // views.
            assertEquals("265598@NASDAQ", ((ContractSelectedParcelable) order.getParcelableExtra("atws.contractdetails.data")).getSymbolName());
            // The form reports the side as a character, with 'B' for buy.
            assertEquals('B', form.getSide());
        } finally {
            server.stop();
        }
    }

    private static DialogFragment sheet(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddToWatchlistsBottomSheetDialogFragment");
    }

    private static RecyclerView pages(FragmentActivity activity) {
        DialogFragment sheet = sheet(activity);
        // getView is checked before requireView, because requireView throws while the sheet has no
        // view.
        return sheet == null || sheet.getView() == null ? null : sheet.requireView().findViewById(R.id.add_to_watchlists_pages);
    }
}
