package atws.activity.contractdetails2;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import backend.StandInServer;
import control.Control;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The newer details' price header (feature 264), AAPL's page: a stock is no event contract, so the header shows the
 * stand-in's last price, its change and change percent, the bid below the ask, and not the event contracts' yes/no block.
 * A class of its own: the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4PriceHeaderTest {

    /** AAPL's close at the stand-in: the price its walk starts from (Market). */
    private static final double CLOSE = 190.00;

    @Test
    public void newerDetailsPriceHeader() throws Exception {
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            ContractDetailsTest.waitFor(() -> Control.instance().getRecord("265598@NASDAQ").lastPrice() != null);
            // AAPL halted after a trade three quarters up its day's range: the stand-in's last stays there
            double[] range = server.priceRange("AAPL");
            double last = Math.round((range[0] + (range[1] - range[0]) * 0.75) * 100) / 100.0;
            server.halt("AAPL", true);
            server.trade("AAPL", last);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, StartTour.waitForNextStart(main)).setup().visible().get();
            java.util.function.IntFunction<String> shown = id -> details.findViewById(id).isShown() ? ((TextView) details.findViewById(id)).getText().toString() : "";
            java.util.function.IntFunction<Double> number = id -> Double.parseDouble("0" + shown.apply(id).replaceAll("[^0-9.]", ""));
            ContractDetailsTest.waitFor(() -> number.apply(R.id.priceBody) == last && number.apply(R.id.askPriceBody) > 0);
            StartTour.record(details.findViewById(R.id.appBarLayout), "PriceHeader", screens.size() + 1);
            assertEquals(last, number.apply(R.id.priceBody), 0.005);
            // the change and change percent as the stand-in sends them (the percent with its sign)
            assertEquals(String.format(Locale.ROOT, "%.2f", last - CLOSE), shown.apply(R.id.priceChangeBody));
            assertEquals(String.format(Locale.ROOT, "%+.2f%%", 100 * (last - CLOSE) / CLOSE), shown.apply(R.id.priceChangePercentBody));
            assertTrue(shown.apply(R.id.bidPriceBody) + " < " + shown.apply(R.id.askPriceBody), number.apply(R.id.bidPriceBody) < number.apply(R.id.askPriceBody));
            assertEquals(View.GONE, details.findViewById(R.id.event_data).getVisibility());
            // the today's range band: its marker nearer the end whose price is nearer the last
            atws.activity.contractdetails4.HighLowTodayBand4 band = details.findViewById(R.id.highLow_today);
            String lastLabel = details.getString(R.string.IMPACT_LAST_0, "");
            double[] seen = new double[5]; // the x of the latest marker drawn, the x of the last's marker, the last, the day's high, its low
            android.graphics.Canvas recorder = new android.graphics.Canvas() { // the band draws each marker: its rect, then its label
                @Override public void drawRect(float l, float t, float r, float b, android.graphics.Paint p) { seen[0] = (l + r) / 2; }
                @Override public void drawText(CharSequence s, int start, int end, float x, float y, android.graphics.Paint p) {
                    if (s.toString().startsWith(lastLabel)) { seen[1] = seen[0]; seen[2] = Double.parseDouble(s.toString().substring(lastLabel.length())); } } };
            ContractDetailsTest.waitFor(() -> { // drawn until the last stands off the middle of the range, where either way round looks the same
                band.draw(recorder);
                seen[3] = band.firstText == null ? 0 : Double.parseDouble(band.firstText.toString());
                seen[4] = band.secondText == null ? 0 : Double.parseDouble(band.secondText.toString());
                return band.isShown() && Math.abs(2 * seen[2] - seen[3] - seen[4]) > 0.005; });
            // the first text, the day's high, stands at the leading edge (the left here)
            assertEquals("marker at " + seen[1] + " of " + band.getWidth() + ", last " + seen[2] + " in " + seen[4] + ".." + seen[3],
                    Math.abs(seen[2] - seen[3]) < Math.abs(seen[2] - seen[4]), seen[1] < band.getWidth() / 2f);
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }
}
