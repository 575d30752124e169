package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.jaltavio.WorkingLimitOrderTest;
import atws.activity.melneno.restapiwebapp.priteno.PriteNoWebAppActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each newer details page's orders section (feature 264) lists the orders of its own contract and keeps getting their
 * changes while other orders lists are open: with an AAPL order working, MSFT's page lists none; back on AAPL's page,
 * after the orders page was opened again, a second AAPL order placed through the ticket reaches its section. A class of
 * its own: the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4OrdersTest {

    @Test
    public void eachOrdersSectionListsItsContractsOrders() throws Exception {
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        StandInServer server = StandInServer.start(0);
        String user = StandInServer.defaultUser();
        double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            WorkingLimitOrderTest.placeWorkingOrder(server, user, screens, low); // BUY 5 AAPL; the ticket's path opens the orders page
            ContractDetailsActivity4 aapl = detailsOfRow(main, 0, 265598);
            ContractDetailsTest.waitFor(() -> ordersOf(aapl).startsWith("BUY 5 LMT"));
            // MSFT's page (the watchlist's second row): once answered, its section lists none of the account's AAPL orders
            ContractDetailsActivity4 msft = detailsOfRow(main, 1, 272093);
            ContractDetailsTest.waitFor(() -> ((app.model.ListModel) ordersSection(msft).getSubscription().getOrdersModel()).getState() != amc.table.ListState.LOADING);
            com.google.android.material.bottomsheet.BottomSheetBehavior.from(msft.findViewById(R.id.cd4_bottom_sheet)).setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(msft, "MsftOrders", 18); // its sheet drawn open: no orders section
            assertEquals("", ordersOf(msft));
            msft.finish();
            // back on AAPL's page, after the orders page was opened again: a second AAPL order placed through the ticket reaches its section
            StartTour.follow(new atws.shared.transactionhistory.TransactionHistoryIntentBuilder(atws.shared.transactionhistory.TransactionHistoryPageType.ORDERS).toIntent(aapl), screens, StartTour.OPEN_MS);
            atws.activity.orders.OrderEditActivity ticket = Robolectric.buildActivity(atws.activity.orders.OrderEditActivity.class, atws.shared.activity.orders.BaseOrderEditFragment.createLaunchIntent(aapl, null, null,
                    new app.contract.selection.ContractSelectedParcelable(265598, "NASDAQ", app.contracts.SecurityType.STOCK, "AAPL"), 'B', null, null, null)).setup().get();
            ContractDetailsTest.waitFor(((atws.activity.orders.OrderEditFragment) ticket.getMainFragment()).getOrderHolder()::isRulesLoaded);
            Dialog firstTypes = ShadowDialog.getLatestDialog(); // the order types of the first order's ticket
            ticket.findViewById(R.id.orderTypeContainer).performClick();
            ContractDetailsTest.waitFor(() -> ShadowDialog.getLatestDialog() != firstTypes);
            WorkingLimitOrderTest.pick("LIMIT");
            WorkingLimitOrderTest.type(ticket, R.id.quantityUnit, "7");
            WorkingLimitOrderTest.type(ticket, R.id.algoPricePreset, Double.toString(low - 1));
            ticket.findViewById(R.id.submit_button).performClick();
            ContractDetailsTest.waitFor(() -> ordersOf(aapl).contains("BUY 7 LMT"));
            assertTrue(ordersOf(aapl), ordersOf(aapl).matches("BUY 5 LMT .*Submitted \\| BUY 7 LMT .*Submitted"));
            StartTour.record(ordersSection(aapl).requireView(), "AaplOrders", 19);
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    /** The newer details page of the watchlist's row (its contract checked), once its orders section is there. */
    static ContractDetailsActivity4 detailsOfRow(FragmentActivity main, int row, int conid) throws Exception {
        QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
        QuotesTableRow picked = (QuotesTableRow) quotes.getAdapter().getAllRows().get(row);
        assertEquals(conid, picked.getComboContract().conId);
        quotes.onRowSelected(picked, quotes.getAdapter(), row);
        ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, StartTour.waitForNextStart(main)).setup().visible().get();
        ContractDetailsTest.waitFor(() -> details.getActiveFragment() != null && ordersSection(details) != null);
        return details;
    }

    /** The order rows that the page's orders section lists, "|" between them. */
    static String ordersOf(ContractDetailsActivity4 details) {
        android.widget.ListView list = ordersSection(details).ordersList;
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof jaltavio.LiveOrderRow && ((jaltavio.LiveOrderRow) list.getAdapter().getItem(i)).getOrder() != null) {
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_description)).getText().toString());
            }
        }
        return String.join(" | ", rows);
    }

    static atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment ordersSection(ContractDetailsActivity4 details) {
        return (atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment) details.getActiveFragment().getChildFragmentManager()
                .findFragmentByTag(atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor.ORDERS.fragmentTag());
    }
}
