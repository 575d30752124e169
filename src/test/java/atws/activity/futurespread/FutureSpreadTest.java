/*
 * Walks futures spreads end to end under Robolectric against a StandInServer. The flow goes
 * search, pick a future, its details, the spread list, a spread's sheet, the spread's details, and
 * finally the order ticket. As before, each screen is built from the intent the previous one
 * started. Text found on one screen feeds later checks: the first listed row's texts name the
 * sheet title, the quoted Record and the ordered symbol. The waitFor and idle helpers drive the
 * main looper while real time passes for server replies.
 */
package atws.activity.futurespread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import androidx.test.platform.app.InstrumentationRegistry;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import app.contract.selection.ContractSelectedParcelable;
import atws.activity.contractdetails2.ComboLegsSectionWrapper;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryDataHolder;
import backend.StandInServer;
import control.Control;
import control.Record;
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
 * Futures spreads: "SIX" searched from the main menu's SEARCH, its nearest future picked opens its
 * details (once its record is quoted); their Futures spread action lists the calendar spreads from
 * that future to each later one; the first picked shows its sheet, whose Contract details opens
 * the spread's details: its two legs (the near future sold, the next bought), its price, and its Buy
 * opens the order ticket for the spread (BAG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FutureSpreadTest {

    @Test
    public void futureOffersItsSpreads() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Intent searchIntent = StartTour.waitForNextStart(main);
            // The search screen's class is not known to the test, so it is loaded from the
            // intent's component name.
            Activity search = Robolectric.buildActivity(Class.forName(searchIntent.getComponent().getClassName()).asSubclass(Activity.class), searchIntent).setup().visible().get();
            idle(1000);
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            // The main screen stays paused while search is in front and is resumed once search
            // finishes.
            host.callActivityOnPause(main);
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("SIX");
            // The IME search action submits the query just as the keyboard's search key would.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            // Waits for at least two children, because the pick below uses the child at index 1.
            waitFor(() -> list.isShown() && list.getChildCount() > 1);
            StartTour.record(search, screens.size() + 1);
            assertTrue(texts(list, new ArrayList<>()).toString(), texts(list, new ArrayList<>()).contains("SIX"));
            ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
            // Picking finishes the search screen, and the details intent is then taken from it.
            waitFor(search::isFinishing);
            host.callActivityOnResume(main);
            Intent detailsIntent = StartTour.waitForNextStart(search);
            assertEquals("FUT", detailsIntent.getStringExtra("atws.activity.secType"));
            ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent).setup().visible().get();
            TextView action = details.findViewById(R.id.actionText);
            // Waits for the action to get its click listener, which it gains only later, before
            // reading its label.
            waitFor(action::hasOnClickListeners);
            StartTour.record(details, screens.size() + 2);
            assertEquals("Futures spread", action.getText().toString());

            // the spreads from the nearest future to each later one of its family
            action.performClick();
            FutureSpreadActivity spreads = Robolectric.buildActivity(FutureSpreadActivity.class, StartTour.waitForNextStart(details)).setup().visible().get();
            RecyclerView rows = spreads.findViewById(R.id.spreads_recycler_view);
            // The spread list is expected to settle at exactly three rows.
            waitFor(() -> rows.getChildCount() == 3);
            StartTour.record(spreads, screens.size() + 3);
            List<String> listed = texts(rows, new ArrayList<>());
            // The pattern is two labels of the form "three letters, two digits, four digits, SIX",
            // joined by " - ".
            assertTrue(listed.toString(), listed.get(0).matches("\\w{3} \\d{2} \\d{4} SIX - \\w{3} \\d{2} \\d{4} SIX"));

            // the first picked: its sheet, then its details: its legs (the near future sold, the next bought), its price and Buy
            rows.getChildAt(0).performClick();
            idle(1000);
            // The sheet is looked up by its tag in the spread fragment's child fragment manager,
            // so the tag string must match how it was shown.
            FutureSpreadBottomSheetDialogFragment sheet = (FutureSpreadBottomSheetDialogFragment) ((FutureSpreadFragment) spreads.getMainFragment())
                    .getChildFragmentManager().findFragmentByTag("FutureSpreadBottomSheetDialogFragment");
            waitFor(() -> sheet.getDialog() != null && sheet.getDialog().isShowing());
            StartTour.record(sheet.getDialog(), "FutureSpreadSheet", screens.size() + 4);
            assertEquals(listed.get(0), ((TextView) sheet.getDialog().findViewById(R.id.title)).getText().toString());
            // listed.get(1), the second shown text of the flattened rows, is used as the Record
            // key and later as the ordered symbol name.
            Record spread = Control.instance().getRecord(listed.get(1));
            // A last price must exist before opening the details, or the price check below has
            // nothing to compare.
            waitFor(() -> spread.lastPrice() != null);
            sheet.getDialog().findViewById(R.id.left_side_container).performClick();
            ContractDetailsActivity2 combo = Robolectric.buildActivity(ContractDetailsActivity2.class, StartTour.waitForNextStart(spreads)).setup().visible().get();
            ComboLegsSectionWrapper legs = (ComboLegsSectionWrapper) combo.getSectionById("legs");
            // Tapping the section title expands the legs.
            legs.getRootView().findViewById(R.id.sectionTitleContainer).performClick();
            // Waits for two leg rows, a details button actually on screen, and loaded menu items,
            // which the Buy step needs.
            waitFor(() -> legs.legsDetailsView.getChildCount() == 2 && legs.detailsButton != null && legs.detailsButton.isShown()
                    && legs.detailsButton.getGlobalVisibleRect(new android.graphics.Rect()) && !combo.getMenuItems().isEmpty());
            StartTour.record(combo, screens.size() + 5);
            List<String> legTexts = texts(legs.legsDetailsView, new ArrayList<>());
            // The picked indices assume the first leg yields six shown texts. That puts the second
            // leg's side, quantity and symbol at indices 6, 7 and 8.
            assertEquals(List.of("Sell", "1", "SIX", "Buy", "1", "SIX"), List.of(legTexts.get(0), legTexts.get(1), legTexts.get(2), legTexts.get(6), legTexts.get(7), legTexts.get(8)));
            TextView price = combo.findViewById(R.id.priceS);
            waitFor(() -> price.getText().toString().equals(spread.lastPrice()));
            assertEquals(spread.lastPrice(), price.getText().toString());
            ((List<PageConfigContext>) combo.getMenuItems()).stream().filter(c -> "Buy".equals(c.getAutomationId())).findFirst().get().getAction().run();
            Intent order = StartTour.waitForNextStart(combo);
            OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, order).setup().visible().get();
            OrderEntryDataHolder form = ((OrderEditFragment) ticket.getMainFragment()).getOrderHolder();
            // The ticket is recorded only after its order rules have loaded.
            waitFor(form::isRulesLoaded);
            StartTour.record(ticket, screens.size() + 6);
            ContractSelectedParcelable ordered = order.getParcelableExtra("atws.contractdetails.data");
            assertEquals("BAG", ordered.getSecTypeCode());
            assertEquals(listed.get(1), ordered.getSymbolName());
        } finally {
            server.stop();
        }
    }

    /**
     * Collects shown TextView texts depth-first, with a parent before its children and children in
     * index order, appending to out and returning it. The index-based checks above rely on this
     * order.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Polls for up to 60 seconds, 100 ms of looper time plus 50 ms of sleep per round, and returns
     * quietly on timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(100);
        }
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that span,
     * without any real time passing.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
