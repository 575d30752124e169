package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import app.contract.selection.ContractSelectedParcelable;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Trade menu's Advanced scanner opens the scanners library: the app's page scanners.html lists the
 * stand-in's scanners once its handshake is answered; "Top % gainers" run, the stand-in's matches (its
 * stocks, the ETF left out) open as a quotes list titled with the scan's name, showing their symbols.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedScannerTest {

    @Test
    public void advancedScannerRunsAScanOfTheStandIn() throws Exception {
        StartTour.useWebView(); // the scanners library's page opens in the app's web view
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            StockScannerTest.waitFor(() -> StockScannerTest.shows(main, main.getString(R.string.ADVANCED_SCANNER)));
            ViewGroup grid = main.findViewById(R.id.toolbox_grid_layout);
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (main.getString(R.string.ADVANCED_SCANNER).equals(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                    grid.getChildAt(i).performClick();
                }
            }
            Activity library = StockScannerTest.open(StartTour.waitForNextStart(main));
            WebView page = library.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(page);
            assertEquals("file:///android_asset/scanners.html", shadowOf(page).getLastLoadedUrl());
            // the page loaded: once the handshake is answered it lists the stand-in's scanners
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            StartTour.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"scanners\""));
            StartTour.record(library, screens.size() + 1);
            assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("{\"id\":\"TOP_PERC_GAIN\",\"name\":\"Top % gainers\"}"));
            // Top % gainers run: the quotes of its matches open
            Object bridge = shadowOf(page).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"user_input\",\"data\":{\"scanner\":\"TOP_PERC_GAIN\"}}");
            Intent quotes = StartTour.waitForNextStart(library);
            assertEquals("atws.activity.quotes.QuotesFromScannerActivity", quotes.getComponent().getClassName());
            assertEquals("Top % gainers", quotes.getStringExtra("atws.quotes.pageName"));
            List<String> conids = new ArrayList<>();
            for (Parcelable p : quotes.getParcelableArrayExtra("atws.quotes.contracts")) {
                conids.add(((ContractSelectedParcelable) p).conidExchange().split("@")[0]);
            }
            assertTrue("the stand-in's stocks: " + conids, conids.containsAll(List.of("265598", "272093", "76792991")));
            assertFalse("the ETF is no match: " + conids, conids.contains("756733"));
            Activity results = StockScannerTest.open(quotes);
            StockScannerTest.waitFor(() -> StockScannerTest.shows(results, "AAPL") && StockScannerTest.shows(results, "MSFT") && StockScannerTest.shows(results, "TSLA"));
            StartTour.record(results, screens.size() + 2);
            assertTrue("the matches listed with their symbols", StockScannerTest.shows(results, "AAPL") && StockScannerTest.shows(results, "TSLA"));
            assertTrue("the list is titled with the scan's name", StockScannerTest.shows(results, "Top % gainers"));
        } finally {
            server.stop();
        }
    }
}
