/*
 * Drives the portfolio's Convert button through Close balances to one closed EUR balance, checking
 * the list, the preview sheet, the order StandInServer records and the balance it reports
 * afterwards. The test method walks the screens in order, and each step waits until the previous
 * one has produced its view or sheet. row, sheet and click are view and fragment searches; sheet
 * and click are written to return null or false until their target exists, so they can sit inside
 * StartTour.waitFor and be retried.
 */
package atws.activity.converter;

import static atws.activity.converter.ConverterTest.idle;
import static atws.activity.converter.ConverterTest.opened;
import static atws.activity.converter.ConverterTest.portfolio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;

/**
 * The portfolio menu's Convert button, then Close balances: the stand-in's non-base cash balance (EUR 2500) is listed;
 * picked and closed, the preview shows its leg, submitting places the EUR.USD conversion at the stand-in and the
 * list shows the balance the stand-in sends then (0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloseCurrenciesTest {

    @Test
    public void closesTheNonBaseBalances() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // The binder check matters because only items with a custom view binder carry the
            // header that holds the Convert button, and the menu can fill before those items are
            // bound.
            StartTour.waitFor(() -> portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null && portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems().stream()
                    .anyMatch(item -> ((PageConfigContext) item).getCustomViewBinder() != null));
            PortfolioContainerFragment portfolio = portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            // Each item with a binder has its header inflated without a parent, bound to the
            // portfolio fragment and its Convert button clicked; a header that never reaches the
            // screen still runs the button's listener.
            for (Object item : portfolio.getMenuItems()) {
                PageConfigContext context = (PageConfigContext) item;
                if (context.getCustomViewBinder() != null) {
                    View header = LayoutInflater.from(main).inflate(context.getCustomLayoutResId(), null);
                    context.getCustomViewBinder().bindButtons(header, portfolio);
                    header.findViewById(R.id.convertButton).performClick();
                }
            }
            // click returns false until a TextView reading exactly the Close balances text exists
            // and has a clickable ancestor, so this wait also retries the click until the sheet
            // has drawn that option.
            StartTour.waitFor(() -> sheet(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null
                    && click(sheet(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getView(), main.getString(R.string.CLOSE_BALANCES)));
            Intent next = opened(main, CloseCurrenciesActivity.class);
            assertTrue("close currencies opens", next != null);
            Activity close = Robolectric.buildActivity(CloseCurrenciesActivity.class, next).setup().get();
            RecyclerView list = close.findViewById(R.id.recycler);
            // row only sees rows the RecyclerView has attached, so this waits until the EUR row
            // has been bound from the server's balances.
            StartTour.waitFor(() -> row(list, "EUR") != null);
            View eur = row(list, "EUR");
            assertTrue("EUR listed", eur != null);
            // The list shows the balance with grouping and no decimals (2500 as "2,500"), while
            // the preview sheet below shows "2500.00".
            assertEquals("2,500", ((TextView) eur.findViewById(R.id.balance)).getText().toString());
            eur.performClick();
            idle(500);
            StartTour.record(close, screens.size() + 1);
            close.findViewById(R.id.converter_btn).performClick();
            StartTour.waitFor(() -> sheet(((FragmentActivity) close).getSupportFragmentManager().getFragments()) != null
                    && sheet(((FragmentActivity) close).getSupportFragmentManager().getFragments()).getView() != null);
            // The sheet's view is kept; after Continue the wait reads amount_from from this same
            // view, so the preview fills it in place.
            View sheet = sheet(((FragmentActivity) close).getSupportFragmentManager().getFragments()).getView();
            sheet.findViewById(R.id.continue_button).performClick();
            StartTour.waitFor(() -> sheet.findViewById(R.id.amount_from) != null && "2500.00".equals(((TextView) sheet.findViewById(R.id.amount_from)).getText().toString()));
            assertEquals("EUR", ((TextView) sheet.findViewById(R.id.currency_from)).getText().toString());
            assertEquals("2500.00", ((TextView) sheet.findViewById(R.id.amount_from)).getText().toString());
            sheet.findViewById(R.id.submit_button).performClick();
            // The order alone is not enough: the wait also needs the list to show the balance the
            // server sends once the conversion is placed.
            StartTour.waitFor(() -> !server.ordersOf(StandInServer.defaultUser()).isEmpty() && row(list, "EUR") != null
                    && "0".equals(((TextView) row(list, "EUR").findViewById(R.id.balance)).getText().toString()));
            StartTour.record(close, screens.size() + 2);
            String[] order = server.ordersOf(StandInServer.defaultUser()).get(0);
            // Fields 2 to 5 of the first recorded order, joined with spaces, must read side,
            // quantity, pair and status.
            assertEquals("SELL 2500.00 EUR.USD Filled", order[2] + " " + order[3] + " " + order[4] + " " + order[5]);
            assertEquals("0", ((TextView) row(list, "EUR").findViewById(R.id.balance)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** The row of the currency in the list. */
    static View row(RecyclerView list, String currency) {
        // Only currently attached children are scanned, so a row scrolled out of the RecyclerView
        // returns null just like a missing currency.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.currency_name);
            // contentEquals compares the CharSequence directly, with no toString, and a child
            // without a currency_name view is skipped.
            if (name != null && currency.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static DialogFragment sheet(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // The search is depth-first and returns the first DialogFragment found; a fragment's
            // children are searched only when the fragment itself is not a DialogFragment.
            DialogFragment d = f instanceof DialogFragment ? (DialogFragment) f : sheet(f.getChildFragmentManager().getFragments());
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** Clicks the view that holds the text. */
    static boolean click(View view, String text) {
        // The text must match exactly; the walk then starts at the TextView itself and climbs
        // through View parents to the first one that has a click listener.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    // The result of performClick is returned as is; when no ancestor has a
                    // listener the TextView, not being a ViewGroup, falls through to false.
                    return v.performClick();
                }
            }
        }
        // Children are tried depth-first in order, and the first successful click stops the
        // search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
