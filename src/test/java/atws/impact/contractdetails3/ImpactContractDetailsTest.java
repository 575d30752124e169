package atws.impact.contractdetails3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.buildinfo.AppBuildConfig;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.app.R;
import atws.activity.main.RootContainerActivity;
import atws.impact.contractdetails3.sections.web.HotNewsWebAppFragment;
import atws.impact.quotes.ImpactQuotesFragment;
import backend.StandInServer;
import control.AppType;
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
 * The second flavour's contract details from its watchlist: the first row opens the details of its
 * contract (AAPL), whose top panel shows the contract's company name, its exchange and the stand-in's
 * last price; Buy and Sell are offered for the stock and the footer holds its links; its hot news
 * section loads the stand-in's page, signed on through the SSO service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactContractDetailsTest {

    @Test
    public void watchlistRowOpensDetailsWithTheQuote() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (FragmentActivity) a : main;
            }
            StartTour.waitForNextStart(main);
            ImpactQuotesFragment<?> watchlist = find(main.getSupportFragmentManager().getFragments());
            QuotesTableRow row = (QuotesTableRow) watchlist.getAdapter().getRowList().get(0);
            String symbol = row.getRecord().getSymbol();
            watchlist.onRowSelected(row, watchlist.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            assertEquals(ContractDetailsActivity3.class.getName(), intent.getComponent().getClassName());
            Activity details = Robolectric.buildActivity(ContractDetailsActivity3.class, intent).setup().visible().get();
            TextView symbolView = details.findViewById(R.id.symbol_exchange);
            TextView last = details.findViewById(R.id.last_price);
            waitFor(() -> last.isShown() && last.getText().length() > 0 && symbolView.getText().length() > 0
                    && details.findViewById(R.id.btn_buy) != null && details.findViewById(R.id.btn_buy).isShown());
            StartTour.record(details, screens.size() + 1);
            // the stand-in's first stored row is AAPL: its name, its exchange and its last price
            assertEquals("AAPL", symbol);
            assertEquals("APPLE INC", ((TextView) details.findViewById(R.id.company_name)).getText().toString());
            assertEquals("NASDAQ", symbolView.getText().toString());
            double price = Double.parseDouble(last.getText().toString().replace(",", ""));
            double[] range = server.priceRange(symbol);
            assertTrue(symbol + " at " + price, price >= range[0] - 1e-6 && price <= range[1] + 1e-6);
            // a stock the account may trade: buy and sell are offered; the footer's links are there
            assertTrue(details.findViewById(R.id.btn_buy).isShown() && details.findViewById(R.id.btn_sell).isShown());
            assertTrue(details.findViewById(R.id.disclosures).isShown());
            // the hot news on top (the stand-in's web apps name lasthot): its page for the contract, signed on through the SSO service
            WebView[] news = new WebView[1];
            waitFor(() -> (news[0] = hotNews(((FragmentActivity) details).getSupportFragmentManager().getFragments())) != null
                    && shadowOf(news[0]).getLastLoadedUrl() != null);
            String url = shadowOf(news[0]).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/lasthot?conid=265598&"));
            assertTrue(StartTour.signedOnPage(news[0]).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
        } finally {
            server.stop();
        }
    }

    static ImpactQuotesFragment<?> find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            ImpactQuotesFragment<?> found = f instanceof ImpactQuotesFragment ? (ImpactQuotesFragment<?>) f
                    : f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The web view of the hot news section's fragment, null before it has one. */
    static WebView hotNews(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            WebView found = f instanceof HotNewsWebAppFragment && f.getView() != null ? f.getView().findViewById(R.id.tws_web_view)
                    : f.isAdded() ? hotNews(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
