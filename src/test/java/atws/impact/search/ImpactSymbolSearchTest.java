/*
 * Runs the IMPACT build flavour end to end under Robolectric against a StandInServer. It logs in
 * through StartTour, opens the search screen from the main screen's default action and runs the
 * ETFs scanner from the third suggestions tab. It then types into the contract field, checks the
 * type-ahead rows and picks one. shows lays out the window at a fixed 1080 by 1920 size and calls
 * find, which walks the view tree depth first for the first shown text view whose text starts with
 * a prefix. waitFor keeps advancing the main looper until a condition holds or sixty seconds pass.
 */
package atws.impact.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.search.scanner.ScannerInstrumentsActivity;
import com.google.android.material.tabs.TabLayout;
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
 * The second flavour's symbol search, opened by the main screen's search action. Its ETFs scanner
 * tab: "Above $300" picked, its action lists the stand-in's ETF in that band (SPY) with its change.
 * Then "m" typed, the
 * stand-in's type-ahead matches by symbol (MSFT) and by a word of the name (EUR.USD, "EUROPEAN
 * MONETARY UNION EURO") are listed with their names; picking MSFT closes the search and opens
 * its contract details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactSymbolSearchTest {

    @Test
    public void typedTextListsMatchesAndPickOpensDetails() throws Exception {
        // Set before the server starts and the login runs, so every screen built afterwards sees
        // the IMPACT flavour.
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        // Port 0 lets the server take a free port; the finally block stops it even when an
        // assertion fails.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen the login tour reached is taken as the main screen.
            BaseActivity main = (BaseActivity) screens.get(screens.size() - 1);
            main.startDefaultActivity();
            // Robolectric records the start request instead of launching it, so the test builds
            // the search activity itself from the captured intent's class name and runs it through
            // setup and visible.
            Intent intent = StartTour.waitForNextStart(main);
            Activity search = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
            ((TabLayout) search.findViewById(R.id.instrumentSuggestionsTabLayout)).getTabAt(2).select();
            // The chip appears only after the tab's content is filled in, so the test polls for it
            // before clicking.
            waitFor(() -> shows(search, "Above $300") != null);
            shows(search, "Above $300").performClick();
            // Idling the main looper applies the chip selection before the action button is looked
            // up by its label.
            shadowOf(Looper.getMainLooper()).idle();
            Button scan = (Button) shows(search, search.getString(R.string.etfsAction));
            scan.performClick();
            // The scan action only records a start request; the scanner screen is built here from
            // that intent.
            Intent found = StartTour.waitForNextStart(search);
            Activity etfs = Robolectric.buildActivity(ScannerInstrumentsActivity.class, found).setup().visible().get();
            waitFor(() -> shows(etfs, "SPY") != null);
            StartTour.record(etfs, screens.size() + 1);
            // Checking that AAPL is absent shows the price band filters the list, not merely that
            // SPY is present.
            assertTrue("the ETF above $300 of the stand-in's market is listed", shows(etfs, "SPY") != null && shows(etfs, "AAPL") == null);
            // Four getParent steps climb from the symbol text to the row view that holds text1 and
            // text2; any change in the row layout's nesting changes which view this reaches.
            View row = (View) shows(etfs, "SPY").getParent().getParent().getParent().getParent();
            // The change values fill in later than the symbol, so the test waits for the percent
            // sign in text2.
            waitFor(() -> String.valueOf(((TextView) row.findViewById(R.id.text2)).getText()).endsWith("%"));
            assertTrue("the row shows its change and change in percent under the list's header", ((TextView) row.findViewById(R.id.text1)).getText().length() > 0
                    && String.valueOf(((TextView) row.findViewById(R.id.text2)).getText()).endsWith("%") && shows(etfs, "Last change percent") != null);
            // Finishing the scanner leaves the search screen, which is still built, as the target
            // of the typing.
            etfs.finish();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("m");
            RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
            // Children without a SYMBOL view are skipped by the loop below, so the child count is
            // not the number of matches.
            waitFor(() -> list.isShown() && list.getChildCount() > 2);
            StartTour.record(search, screens.size() + 1);
            List<String> symbols = new ArrayList<>();
            View msft = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView symbol = list.getChildAt(i).findViewById(R.id.SYMBOL);
                if (symbol != null) {
                    symbols.add(symbol.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.DESCRIPTION)).getText());
                    // Keeps the last row whose symbol is MSFT, while each listed row is joined
                    // with its DESCRIPTION so the assertion checks symbol and name together.
                    msft = symbol.getText().toString().equals("MSFT") ? list.getChildAt(i) : msft;
                }
            }
            // Order matters: the symbol match MSFT must come before the name-word match EUR.USD,
            // and no other symbol rows may appear.
            assertEquals(List.of("MSFT MICROSOFT CORP", "EUR.USD EUROPEAN MONETARY UNION EURO"), symbols);

            // The list assertion above already fails when no MSFT row was listed, so msft is not
            // null here.
            msft.performClick();
            // Picking a match finishes the search screen before the details start is read.
            waitFor(search::isFinishing);
            Intent details = StartTour.waitForNextStart(search);
            assertEquals(ContractDetailsActivity3.class.getName(), details.getComponent().getClassName());
            // The contract reaches the details screen as one conid@exchange extra string.
            assertEquals("272093@NASDAQ", details.getStringExtra("atws.activity.conidExchange"));
        } finally {
            server.stop();
        }
    }

    /** The shown text view of the screen, laid out as a phone screen, whose text starts with the text. */
    static View shows(Activity activity, String text) {
        // Measuring and laying out the decor view at an exact 1080 by 1920 size lays out views
        // added since the last pass before the tree is searched.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text);
    }

    /**
     * Returns the first shown TextView in depth-first, index order whose text starts with the
     * given text, so a prefix such as "Above $300" also matches a longer label; a view under a
     * hidden ancestor never matches, because isShown checks ancestors too.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && String.valueOf(((TextView) view).getText()).startsWith(text)) {
            return view;
        }
        // A view that is not a ViewGroup ends the loop at once, because the instanceof check is
        // part of the loop condition.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each round advances the main looper's clock by 100 ms and sleeps 50 ms of real time. The
     * condition is checked first, so one that is already true returns at once. After 60 seconds it
     * returns without failing, and the caller's next assertion reports the timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
