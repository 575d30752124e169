package atws.impact.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import app.buildinfo.AppBuildConfig;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;
import control.AppType;

/**
 * The impact flavour's main screen opens on its watchlist (ImpactQuotesFragment): a row for each
 * contract of the page that the back-end stand-in keeps for the user, each row showing its symbol
 * and the last price within the stand-in's price walk of that contract.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the table takes its column widths from the screen: the picture's 1080x1920
public class ImpactWatchlistTest {

    @Test
    public void watchlistShowsTheStoredPageWithQuotes() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? a : main;
            }
            ImpactQuotesFragment<?> watchlist = find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            assertNotNull("the watchlist", watchlist);
            List<QuotesTableRow> rows = watchlist.getAdapter().getRowList();
            // under the dashboard it opened: its rows once their quotes came
            StartTour.waitFor(() -> !rows.isEmpty() && rows.stream().allMatch(r -> r.getRecord().lastPrice() != null));
            View tip = main.findViewById(R.id.tooltip_message); // the account menu's first-start tip, over the list's top
            if (tip != null && tip.isShown()) {
                tip.performClick(); // its Okay closes it
                StartTour.waitFor(() -> !tip.isShown());
            }
            StartTour.record(main, screens.size() + 1);
            String page = server.pagesOf(StandInServer.defaultUser()).values().iterator().next()[1];
            assertEquals("a row a stored contract", page.split("\"C\"").length - 1, rows.size());
            ViewGroup list = main.findViewById(R.id.quotes_list);
            int shown = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View columns = list.getChildAt(i).findViewById(R.id.columns);
                if (columns == null) {
                    continue; // the notice and placeholder rows
                }
                QuotesTableRow row = rows.get(shown++);
                String symbol = row.getRecord().getSymbol();
                TextView symbolCell = list.getChildAt(i).findViewById(R.id.cells_container).findViewById(R.id.symbol);
                assertEquals("the row's symbol", symbol, symbolCell.getText().toString());
                TextView last = ((ViewGroup) columns).getChildAt(0).findViewById(R.id.TEXT);
                double price = Double.parseDouble(last.getText().toString());
                double[] range = server.priceRange(symbol);
                assertTrue(symbol + " at " + price, price >= range[0] - 1e-6 && price <= range[1] + 1e-6);
            }
            assertEquals("rows shown", rows.size(), shown);
        } finally {
            server.stop();
        }
    }

    static ImpactQuotesFragment<?> find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof ImpactQuotesFragment) {
                return (ImpactQuotesFragment<?>) f;
            }
            ImpactQuotesFragment<?> inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
