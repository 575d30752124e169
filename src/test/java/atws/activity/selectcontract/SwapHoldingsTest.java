/*
 * Drives the swap flow under the IMPACT build flavor against a StandInServer: watchlist row,
 * contract details, swap sheet, holdings picker, symbol search, and order preview. Robolectric
 * only records activity starts, so each next screen is built from the intent its parent fired.
 * Results come back to the details activity by hand through receiveResult. The server's position
 * list is the reference both for which holdings must be listed and for the quantity the preview
 * must show. The static helpers below poll the main looper and search view and fragment trees
 * depth-first.
 */
package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.buildinfo.AppBuildConfig;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.quotes.ImpactQuotesFragment;
import atws.impact.quotes.ImpactQuotesPredefinedFragment;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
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
 * Swap holdings, as the second flavour opens it: the details of a held stock (the watchlist's AAPL)
 * offer Swap, whose sheet's sold side opens the holdings to pick from; they list the stand-in's long
 * stock positions of the account, and the one picked becomes the sheet's sold contract. MSFT typed
 * into the bought side's search and picked, the preview shows the swap's order: the held quantity
 * of the picked stock sold at market.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwapHoldingsTest {

    @Test
    public void pickedHoldingIsSwappedIntoATypedStock() throws Exception {
        // The flavor is set before the server starts and before the login runs.
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = null;
            // Keeps the last RootContainerActivity among the started screens. main stays null if
            // none is a RootContainerActivity.
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (FragmentActivity) a : main;
            }
            StartTour.waitForNextStart(main);
            ImpactQuotesFragment<?> watchlist = find(main.getSupportFragmentManager().getFragments(), ImpactQuotesFragment.class);
            // Selecting row 0 of the watchlist starts the contract details. The next line reads
            // that start's intent and builds the activity from it.
            watchlist.onRowSelected((QuotesTableRow) watchlist.getAdapter().getRowList().get(0), watchlist.getAdapter(), 0);
            FragmentActivity details = Robolectric.buildActivity(ContractDetailsActivity3.class, StartTour.waitForNextStart(main)).setup().visible().get();
            // The button is clicked only once it exists, is shown and has a listener. A click any
            // earlier could do nothing.
            waitFor(() -> details.findViewById(R.id.btn_swap) != null && details.findViewById(R.id.btn_swap).isShown()
                    && details.findViewById(R.id.btn_swap).hasOnClickListeners());
            details.findViewById(R.id.btn_swap).performClick();
            waitFor(() -> find(details.getSupportFragmentManager().getFragments(), SwapBottomSheetDialogFragment.class) != null);
            SwapBottomSheetDialogFragment sheet = find(details.getSupportFragmentManager().getFragments(), SwapBottomSheetDialogFragment.class);
            StartTour.record(sheet.requireDialog(), "SwapSheet", screens.size() + 2);
            // The sold side is the swap_order section. Its select_contract opens the holdings
            // picker, and the next two lines check that picker's intent.
            sheet.requireView().findViewById(R.id.swap_order).findViewById(R.id.select_contract).performClick();
            Intent pick = StartTour.waitForNextStart(details);
            assertEquals(SwapHoldingsActivity.class.getName(), pick.getComponent().getClassName());
            FragmentActivity holdings = Robolectric.buildActivity(SwapHoldingsActivity.class, pick).setup().visible().get();
            waitFor(() -> find(holdings.getSupportFragmentManager().getFragments(), ImpactQuotesPredefinedFragment.class) != null);
            ImpactQuotesPredefinedFragment list = find(holdings.getSupportFragmentManager().getFragments(), ImpactQuotesPredefinedFragment.class);
            waitFor(() -> list.getAdapter() != null && !list.getAdapter().getRowList().isEmpty());
            StartTour.record(holdings, screens.size() + 3);
            List<String> listed = new ArrayList<>();
            QuotesTableRow picked = null;
            for (Object o : list.getAdapter().getRowList()) {
                QuotesTableRow row = (QuotesTableRow) o;
                listed.add(row.getRecord().getSymbol());
                picked = picked == null && !"AAPL".equals(row.getRecord().getSymbol()) ? row : picked;
            }
            List<String> held = new ArrayList<>();
            // Each position reads as symbol, quantity and type in elements 0, 1 and 2. Only stock
            // with a quantity above zero counts as held, so shorts and other types are dropped.
            for (String[] p : server.positionsOf(StandInServer.defaultUser())) {
                if ("STK".equals(p[2]) && Double.parseDouble(p[1]) > 0) {
                    held.add(p[0]);
                }
            }
            // Mutual containsAll compares the two lists as sets: order and repeated symbols do not
            // matter.
            assertTrue(listed + " vs " + held, listed.containsAll(held) && held.containsAll(listed));
            list.onRowSelected(picked, list.getAdapter(), listed.indexOf(picked.getRecord().getSymbol()));
            assertTrue(holdings.isFinishing());
            // Robolectric does not route a finished activity's result to the activity that started
            // it, so the holdings' code and intent are handed to the details activity here.
            shadowOf(details).receiveResult(pick, shadowOf(holdings).getResultCode(), shadowOf(holdings).getResultIntent());
            String symbol = picked.getRecord().getSymbol();
            TextView sold = sheet.requireView().findViewById(R.id.swap_order).findViewById(R.id.symbol);
            waitFor(() -> sold.getText().toString().contains(symbol));
            StartTour.record(sheet.requireDialog(), "SwapSheetPicked", screens.size() + 4);
            assertTrue(sold.getText().toString(), sold.getText().toString().contains(symbol));

            // what to swap it into: the buy side's search, MSFT typed and picked
            sheet.requireView().findViewById(R.id.target_order).findViewById(R.id.select_contract).performClick();
            Intent find = StartTour.waitForNextStart(details);
            // The search class is taken from the intent rather than named, so whatever activity
            // the sheet starts is the one built.
            Activity search = Robolectric.buildActivity(Class.forName(find.getComponent().getClassName()).asSubclass(Activity.class), find).setup().visible().get();
            ((android.widget.EditText) search.findViewById(R.id.EditTextContractSelect)).setText("MSFT");
            androidx.recyclerview.widget.RecyclerView typeAhead = search.findViewById(R.id.type_ahead_result_list);
            // The type-ahead list must be shown and hold a row whose SYMBOL is exactly MSFT before
            // that row is clicked.
            waitFor(() -> typeAhead.isShown() && row(typeAhead, "MSFT") != null);
            row(typeAhead, "MSFT").performClick();
            waitFor(search::isFinishing);
            shadowOf(details).receiveResult(find, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            View preview = sheet.requireView().findViewById(R.id.preview_button);
            TextView bought = sheet.requireView().findViewById(R.id.target_order).findViewById(R.id.symbol);
            // Preview waits for enablement, which the sheet grants once both sides are set.
            waitFor(preview::isEnabled);
            StartTour.record(sheet.requireDialog(), "SwapSheetBoth", screens.size() + 5);
            assertTrue(bought.getText().toString(), bought.getText().toString().startsWith("MSFT"));
            preview.performClick();
            waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment") != null);
            androidx.fragment.app.DialogFragment card = (androidx.fragment.app.DialogFragment) details.getSupportFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
            // the swap's order as its code builds it: the held quantity of the picked stock sold at market
            double quantity = 0;
            for (String[] p : server.positionsOf(StandInServer.defaultUser())) {
                quantity = p[0].equals(symbol) ? Double.parseDouble(p[1]) : quantity;
            }
            String shown = String.valueOf(quantity);
            // texts trims every text, so padded labels still match shown exactly.
            waitFor(() -> texts(card.requireView()).contains(shown));
            StartTour.record(card.requireDialog(), "SwapPreview", screens.size() + 6);
            List<String> order = texts(card.requireView());
            assertTrue(order.toString(), order.contains(symbol) && order.contains("Market") && order.contains(shown));
        } finally {
            server.stop();
        }
    }

    /**
     * Scans only the list's direct children. It returns the first child whose SYMBOL view's text
     * equals symbol exactly, and null if no child has one. contentEquals compares the CharSequence
     * by content whatever its class.
     */
    static View row(ViewGroup list, String symbol) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView s = list.getChildAt(i).findViewById(R.id.SYMBOL);
            if (s != null && symbol.contentEquals(s.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects the trimmed text of every shown TextView, depth-first, parents before children. A
     * hidden group's children are not shown either, so nothing under it is collected.
     */
    static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            all.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /**
     * Searches depth-first, looking into a fragment's child fragments only when that fragment is
     * added. It returns the first instance of type it finds, or null.
     */
    static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            T found = type.isInstance(f) ? type.cast(f) : f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each pass idles the main looper by 100 ms of looper time and then sleeps 50 ms of real time.
     * It stops as soon as the condition holds, or after 60 s of wall clock without failing, which
     * leaves the timeout to the caller's next check.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
