package atws.activity.contractdetails2;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.app.R;
import backend.StandInServer;
import control.Control;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The newer details' market data panel (feature 264): on AAPL's page the tap area under the price expands the panel,
 * whose grid shows the columns that the stand-in's columns.json describes for stocks, with AAPL's values from its
 * quotes. A class of its own: the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4MktDataTest {

    @Test
    public void tapAreaExpandsMarketDataGrid() throws Exception {
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            ContractDetailsTest.waitFor(() -> Control.instance().getRecord("265598@NASDAQ").lastPrice() != null);
            ContractDetailsActivity4 details = ContractDetails4OrdersTest.detailsOfRow(main, 0, 265598); // AAPL's page
            View tapArea = details.findViewById(R.id.mkt_expand_tap_area);
            ContractDetailsTest.waitFor(tapArea::isShown);
            View holder = details.findViewById(R.id.mkt_data_holder);
            assertFalse(holder.isShown()); // a new user's panel starts closed
            assertEquals(180f, details.findViewById(R.id.mkt_data_expand).getRotation(), 0f); // its arrow turned as a tap to close turns it
            tapArea.performClick();
            RecyclerView grid = details.findViewById(R.id.market_data_list);
            // the grid's High cell reads AAPL's high of the day, as the stand-in quotes it
            ContractDetailsTest.waitFor(() -> cell(grid, "High") != null && Math.abs(Double.parseDouble(cell(grid, "High")) - server.priceRange("AAPL")[1]) < 0.005);
            StartTour.record(details, "MarketDataPanel", screens.size() + 1);
            assertTrue(grid.isShown() && grid.getHeight() > 0);
            assertEquals(server.priceRange("AAPL")[1], Double.parseDouble(cell(grid, "High")), 0.005);
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    /** The value that the grid's cell of this label shows, null when no cell has that label. */
    static String cell(RecyclerView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.market_data_label);
            if (name != null && name.getText().toString().equalsIgnoreCase(label)) {
                return ((TextView) grid.getChildAt(i).findViewById(R.id.market_data_value)).getText().toString();
            }
        }
        return null;
    }
}
