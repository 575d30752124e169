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
 * The newer details' bottom sheet header (feature 264): with dana's AAPL position and one working AAPL order, the
 * header shows the position (the stand-in's quantity, average price, and a market value and unrealized P&L that differ
 * by its cost) and the count of its open orders. A class of its own: the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4HeaderTest {

    @Test
    public void newerDetailsSheetHeader() throws Exception {
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        String user = StandInServer.defaultUser(); // dana, who holds AAPL
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            WorkingLimitOrderTest.placeWorkingOrder(server, user, screens, Math.floor(server.priceRange("AAPL")[0] * 0.5));
            ContractDetailsTest.waitFor(() -> Control.instance().getRecord("265598@NASDAQ").lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, StartTour.waitForNextStart(main)).setup().visible().get();
            // the sheet's header (OrderRowHeaderHolder), from what the position and orders sections post
            View header = details.findViewById(R.id.bottom_sheet_header_container);
            java.util.function.IntFunction<String> shown = id -> header.findViewById(id) instanceof TextView && header.findViewById(id).isShown()
                    ? ((TextView) header.findViewById(id)).getText().toString() : null;
            ContractDetailsTest.waitFor(() -> shown.apply(R.id.mkt_value) != null && !shown.apply(R.id.mkt_value).isEmpty()
                    && details.findViewById(R.id.cd4_bottom_sheet).getTop() + header.getHeight() == details.findViewById(R.id.coordinator).getHeight());
            StartTour.record(details, "SheetHeader", screens.size() + 1);
            String[] held = server.positionsOf(user).stream().filter(p -> p[0].equals("AAPL") && p[2].equals("STK")).findFirst().get();
            assertEquals(details.getString(R.string.POSITION) + ": " + held[1], shown.apply(R.id.title) + shown.apply(R.id.position));
            assertEquals(details.getString(R.string.AVG_PRICE) + ": " + held[4], shown.apply(R.id.avg_price));
            // the market value less the unrealized P&L is what the position cost: its quantity at its average price
            double value = Double.parseDouble(shown.apply(R.id.mkt_value).replaceAll("[^0-9.-]", ""));
            double pnl = Double.parseDouble(shown.apply(R.id.upnl).replaceAll("[^0-9.+-]", ""));
            assertEquals(Double.parseDouble(held[1]) * Double.parseDouble(held[4]), value - pnl, 0.005);
            // the orders: one open (its count bound; with a position the header shows the open orders' icon)
            assertEquals("[2] 1 " + details.getString(R.string.OPEN), ((TextView) header.findViewById(R.id.orders)).getText().toString());
            assertTrue(header.findViewById(R.id.order_indicator).isShown());
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }
}
