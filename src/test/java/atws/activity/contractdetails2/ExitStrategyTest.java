/*
 * Walks one path through the app against a local server: it logs in, selects the first watchlist
 * row to open the contract details, expands the position section and opens the exit strategy
 * screen from there. It then checks the prices the screen fills in, types its own prices and
 * submits them. Quotes and screens arrive asynchronously, so every step polls a condition before
 * going on. Each next screen is built by Robolectric from the intent that the previous screen
 * started. Two depth-first helpers search a view tree for a shown TextView or Button whose whole
 * text equals a given word.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import backend.StandInServer;
import control.Control;
import control.Record;

/**
 * The exit strategy of the account's AAPL position, from the Exit strategy button of the position
 * section of AAPL's details (opened by its watchlist row): the screen shows the profit taker's and
 * the stop loss's prices put by the rules (a tick above and below the price); a profit taker and a
 * stop loss typed there and submitted reach the stand-in's book as a sell limit and a sell stop
 * order of the position's size, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitStrategyTest {

    @Test
    public void profitTakerAndStopLossOfThePosition() throws Exception {
        // The server is stopped in the finally block, so every way out of the test, a failed
        // assertion included, shuts it down.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            // The last screen that the login tour returns is the main screen, whose fragments hold
            // the watchlist.
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            // The row needs a quote before it is selected, and the price checks further down parse
            // this same value.
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            // Selecting the row starts the details screen; waitForNextStart hands back the intent
            // of that start, which Robolectric then builds as a visible activity.
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Activity details = Robolectric.buildActivity(ContractDetailsActivity2.class, StartTour.waitForNextStart(main)).setup().visible().get();
            ViewGroup sections = details.findViewById(R.id.sections_container);
            // Opening the section only makes sense once some shown text starts with "Long ", which
            // means the position has loaded.
            ContractDetailsTest.waitFor(() -> ContractDetailsTest.texts(sections, new java.util.ArrayList<>()).stream().anyMatch(t -> t.startsWith("Long ")));
            View title = text(sections, details.getString(R.string.POSITION));
            // The POSITION label may not take clicks itself, so the walk climbs its parents up to
            // the first clickable ancestor.
            while (!title.isClickable()) {
                title = (View) title.getParent();
            }
            title.performClick(); // the position section opens with its actions
            // The section's actions appear only after the click, so the button is polled for until
            // it is there.
            ContractDetailsTest.waitFor(() -> button(sections, details.getString(R.string.EXIT_STRATEGY)) != null);
            // The screen's number follows the tour's screens: the details screen gets size + 1 and
            // the exit screen size + 2.
            StartTour.record(details, screens.size() + 1);
            button(sections, details.getString(R.string.EXIT_STRATEGY)).performClick();
            Intent opened = StartTour.waitForNextStart(details);
            assertEquals(ExitStrategyActivity.class.getName(), opened.getComponent().getClassName());
            ExitStrategyActivity exit = Robolectric.buildActivity(ExitStrategyActivity.class, opened).setup().visible().get();
            TextView profitTaker = exit.findViewById(R.id.profit_value);
            TextView stopLoss = exit.findViewById(R.id.stop_loss_value);
            ContractDetailsTest.waitFor(() -> profitTaker.length() > 0 && stopLoss.length() > 0);
            StartTour.record(exit, screens.size() + 2);
            double last = Double.parseDouble(aapl.lastPrice());
            assertTrue("the rules' profit taker above the stop loss",
                    Double.parseDouble(profitTaker.getText().toString()) > Double.parseDouble(stopLoss.getText().toString()));
            // each a tick of the price's increment away from the price
            assertEquals(last, Double.parseDouble(profitTaker.getText().toString()), last * 0.01);
            assertEquals(last, Double.parseDouble(stopLoss.getText().toString()), last * 0.01);

            // Formatting in the US locale keeps a dot as the decimal mark; a last price of 200
            // gives "220.00" and "180.00", and these exact strings are later compared with the
            // book's price fields.
            String up = String.format(java.util.Locale.US, "%.2f", last * 1.1);
            String down = String.format(java.util.Locale.US, "%.2f", last * 0.9);
            profitTaker.setText(up);
            stopLoss.setText(down);
            exit.findViewById(R.id.submit_button).performClick();
            // The check uses >= because the book may already hold earlier orders of the user; the
            // wait also needs the screen to be finishing.
            ContractDetailsTest.waitFor(() -> server.ordersOf(user).size() >= 2 && exit.isFinishing());
            assertTrue("the screen closes once the orders are sent", exit.isFinishing());
            List<String[]> book = server.ordersOf(user);
            String position = Control.instance().getRecord("265598@NASDAQ").getPosition();
            // The two newest orders are read as the limit and then the stop, in the order they
            // were sent.
            String[] limit = book.get(book.size() - 2);
            String[] stop = book.get(book.size() - 1);
            // Indexes as these checks read them: 2 is the side, 5 the status, 6 the limit price, 7
            // the order type and 8 the stop price.
            assertEquals(List.of("SELL", "LMT", up, "Submitted"), List.of(limit[2], limit[7], limit[6], limit[5]));
            assertEquals(List.of("SELL", "STP", down, "Submitted"), List.of(stop[2], stop[7], stop[8], stop[5]));
            // The quantities are compared as doubles with zero tolerance, so "100" and "100.0"
            // match but any other size fails.
            assertEquals(Double.parseDouble(position), Double.parseDouble(limit[3]), 0);
            assertEquals(Double.parseDouble(position), Double.parseDouble(stop[3]), 0);
        } finally {
            server.stop();
        }
    }

    /** The shown text view of that word. */
    static TextView text(View view, String word) {
        // Only shown views match, so hidden copies of the word are passed over; contentEquals
        // compares the text sequence directly.
        if (view instanceof TextView && view.isShown() && word.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The loop condition checks instanceof on each round, so a leaf view runs no iterations;
        // the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        // The null is what the polling waits test while the view is not there yet.
        return null;
    }

    /** The shown button of that word. */
    private static Button button(View view, String word) {
        // Button extends TextView, so text() could also return a button; this variant matches
        // buttons only.
        if (view instanceof Button && view.isShown() && word.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
