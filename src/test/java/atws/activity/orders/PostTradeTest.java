package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.alrafen.AlraFenModifyOrderActivity;
import atws.activity.alrafen.AlraFenOrderEntryActivity;
import atws.activity.base.BaseActivity;
import atws.activity.optionwizard.TwsOptionWizardWebAppActivity;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.trades.symbolsearch.SymbolSearchActivity;
import atws.activity.trades.unlimited.UnlimitedTradesActivity;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import backend.StandInServer;

/**
 * A market order typed into the ticket and submitted: the ticket closes and the post-trade screen
 * that it opens shows that order and the status the stand-in's book gives it; its book trader
 * button shows the depth of the stand-in's book for the contract, where a tap on a bid level places a
 * buy order at that level and a tap on another level moves the order there, and its option wizard action opens
 * the wizard for the stock at the stand-in's wizard page. Once filled, its View trades button opens the trades screen,
 * titled with the symbol, whose web socket signs on and lists the order's fill from the stand-in's executions; with a
 * second order filled, the transaction history's trades page lists both, and its symbol search narrows the symbols to
 * the typed one and, picked, filters the list to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTradeTest {

    @Test
    public void submittedOrderOpensThePostTradeScreen() throws Exception {
        StartTour.useWebView();
        System.setProperty("standin.abFeatures", "NEW_TRADES");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", "AAPL", "APPLE INC", SecurityType.STOCK, null, "AAPL", null, null, null, null, "NASDAQ", null),
                    'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("3");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();

            Intent next = StartTour.waitForNextStart(entry);
            assertEquals(PostTradeExperienceActivity.class.getName(), next.getComponent().getClassName());
            assertTrue("the ticket closes", entry.isFinishing());
            PostTradeExperienceActivity post = Robolectric.buildActivity(PostTradeExperienceActivity.class, next).setup().get();
            String status = server.ordersOf(user).get(0)[5];
            TextView statusText = post.findViewById(R.id.order_status_description);
            waitFor(() -> statusText.getText().toString().startsWith(status));
            StartTour.record(post, screens.size() + 1);
            assertTrue(statusText.getText().toString(), statusText.getText().toString().startsWith(status));
            String order = ((TextView) post.findViewById(R.id.order_description)).getText().toString();
            assertTrue(order, order.contains("BUY 3") && order.contains("AAPL"));

            // once filled, its View trades button opens the trades screen (the new one: A/B feature NEW_TRADES) for the order
            Button viewTrades = post.findViewById(R.id.view_trades_button);
            waitFor(viewTrades::isShown);
            viewTrades.performClick();
            Intent tradesIntent = StartTour.waitForNextStart(post);
            assertEquals(UnlimitedTradesActivity.class.getName(), tradesIntent.getComponent().getClassName());
            Activity trades = Robolectric.buildActivity(UnlimitedTradesActivity.class, tradesIntent).setup().visible().get();
            assertTrue("its toolbar", ((BaseActivity) trades).getToolbar() != null && ((BaseActivity) trades).getToolbar().isShown());
            // its trades come over the web socket, which signs on with the login's session token: the stand-in's
            // executions of the account, here the order's fill
            RecyclerView list = trades.findViewById(R.id.trades_list);
            waitFor(() -> list.isShown() && texts(list).contains("AAPL"));
            StartTour.record(trades, screens.size() + 8);
            String row = texts(list);
            assertTrue(row, row.contains("AAPL") && row.contains("MKT")
                    && ((TextView) list.findViewById(R.id.tvAction)).getText().toString().matches("(?i)buy 3"));
            // its toolbar's title: the order's symbol
            assertEquals("AAPL", ((BaseActivity) trades).getToolbar().getTitleText());
            // its toolbar's title: the order's symbol
            // its book trader button opens the depth of the stand-in's book: levels a tick apart
            // around the last price, asks above it and bids below (trading in AAPL halts, so the
            // levels stay where they are and the book's orders rest)
            server.halt("AAPL", true);
            post.findViewById(R.id.btn_book_trader).performClick();
            ActivityController<AlraFenActivity> bookScreen = Robolectric.buildActivity(AlraFenActivity.class, StartTour.waitForNextStart(post)).setup();
            AlraFenActivity book = bookScreen.get();
            ListView levels = book.findViewById(R.id.alrafen_levels_list);
            waitFor(() -> levels.getCount() == 11);
            StartTour.record(book, screens.size() + 2);
            double[] range = server.priceRange("AAPL");
            double last = Double.parseDouble(level(levels, 5, R.id.price_cell));
            assertTrue(last + " in " + range[0] + ".." + range[1], last >= range[0] - 0.01 && last <= range[1] + 0.01);
            assertEquals(String.format(Locale.ROOT, "%.2f", last + 0.05), level(levels, 0, R.id.price_cell));
            assertTrue(level(levels, 4, R.id.ask_cell).matches("\\d+") && level(levels, 4, R.id.bid_cell).isEmpty());
            assertTrue(level(levels, 6, R.id.bid_cell).matches("\\d+") && level(levels, 6, R.id.ask_cell).isEmpty());

            // a tap on a bid level opens the book's buy entry at the level's price; its limit button
            // places the order there
            String buyAt = level(levels, 8, R.id.price_cell);
            levels.getAdapter().getView(8, null, levels).findViewById(R.id.bid_cell).performClick();
            Intent entryIntent = StartTour.waitForNextStart(book);
            assertEquals(AlraFenOrderEntryActivity.class.getName(), entryIntent.getComponent().getClassName());
            AlraFenOrderEntryActivity bookEntry = Robolectric.buildActivity(AlraFenOrderEntryActivity.class, entryIntent).setup().visible().get();
            StartTour.record(bookEntry, screens.size() + 5);
            bookEntry.findViewById(R.id.button_trade_limit).performClick();
            // the trading agreement is accepted, then the order confirmed
            Dialog agreement = ShadowDialog.getLatestDialog();
            agreement.findViewById(R.id.yes_button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != agreement && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            StartTour.record(confirm, "BookOrderConfirm", screens.size() + 5);
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> bookOrder(server, user, buyAt) != null);
            String[] placed = bookOrder(server, user, buyAt);
            assertTrue(String.join(" ", placed), placed != null && "BUY".equals(placed[2]) && "Submitted".equals(placed[5]));

            // the entry closes back to the book, which shows the order at its level; a tap on the next bid level modifies it to
            // that level's price
            waitFor(bookEntry::isFinishing);
            assertTrue("the entry closes", bookEntry.isFinishing());
            bookScreen.pause().resume();
            waitFor(() -> book.m_controller.getTableModel().getLogic().rowHasOrders('B', 8));
            assertTrue("the order on its level", book.m_controller.getTableModel().getLogic().rowHasOrders('B', 8));
            StartTour.record(book, screens.size() + 6);
            String moveTo = level(levels, 9, R.id.price_cell);
            levels.getAdapter().getView(9, null, levels).findViewById(R.id.bid_cell).performClick();
            Intent modifyIntent = StartTour.waitForNextStart(book);
            assertEquals(AlraFenModifyOrderActivity.class.getName(), modifyIntent.getComponent().getClassName());
            AlraFenModifyOrderActivity modify = Robolectric.buildActivity(AlraFenModifyOrderActivity.class, modifyIntent).setup().visible().get();
            StartTour.record(modify, screens.size() + 7);
            String summary = ((TextView) modify.findViewById(R.id.price_summary)).getText().toString();
            assertTrue(summary, summary.contains(buyAt) && summary.contains(moveTo));
            modify.findViewById(R.id.order_button).performClick();
            waitFor(() -> moveTo.equals(server.ordersOf(user).stream().filter(o -> o[0].equals(placed[0])).findFirst().get()[6]));
            assertEquals(moveTo, server.ordersOf(user).stream().filter(o -> o[0].equals(placed[0])).findFirst().get()[6]);
            server.halt("AAPL", false);

            // its option wizard action opens the wizard, which loads the stand-in's wizard page for the stock
            TextView wizardButton = post.findViewById(R.id.option_wizard_btn);
            waitFor(wizardButton::isShown);
            StartTour.record(post, screens.size() + 3);
            wizardButton.performClick();
            Intent wizardIntent = StartTour.waitForNextStart(post);
            assertEquals(TwsOptionWizardWebAppActivity.class.getName(), wizardIntent.getComponent().getClassName());
            assertEquals("AAPL", wizardIntent.getStringExtra("atws.optionswizard.symbol"));
            assertTrue(wizardIntent.getStringExtra("atws.activity.conidExchange"), wizardIntent.getStringExtra("atws.activity.conidExchange").startsWith("265598@"));
            Activity wizard = Robolectric.buildActivity(TwsOptionWizardWebAppActivity.class, wizardIntent).setup().visible().get();
            WebView web = wizard.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(wizard, screens.size() + 4);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/option_wizard?"));
            assertTrue("its toolbar", ((BaseActivity) wizard).getToolbar() != null && ((BaseActivity) wizard).getToolbar().isShown());

            // a second order, 2 MSFT, fills too; the trades page of the transaction history (the same trades screen, all of the
            // account's trades) lists both, its search icon opens the symbol search, where the typed symbol narrows the
            // symbols to MSFT; picked, the trades list is filtered to MSFT and counts its one trade
            OrderEditActivity second = Robolectric.buildActivity(OrderEditActivity.class, BaseOrderEditFragment.createLaunchIntent(post, null, null,
                    new ContractSelectedParcelable(272093, "NASDAQ", SecurityType.STOCK, "MSFT"), 'B', null, null, null)).setup().get();
            waitFor(((OrderEditFragment) second.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText secondQuantity = second.findViewById(R.id.quantityUnit);
            secondQuantity.requestFocus();
            secondQuantity.setText("2");
            secondQuantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            second.findViewById(R.id.submit_button).performClick();
            StartTour.waitForNextStart(second);
            Activity history = Robolectric.buildActivity(TransactionHistoryActivity.class, new TransactionHistoryIntentBuilder(null).toIntent(second))
                    .setup().visible().get();
            View search = history.findViewById(R.id.search_icon);
            RecyclerView all = history.findViewById(R.id.trades_list);
            waitFor(() -> search.isEnabled() && texts(all).contains("MSFT") && texts(all).contains("AAPL"));
            StartTour.record(history, screens.size() + 9);
            assertTrue(texts(all), search.isShown() && texts(all).contains("MSFT") && texts(all).contains("AAPL"));
            search.performClick();
            Intent searchIntent = StartTour.waitForNextStart(history);
            assertEquals(SymbolSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
            Activity symbols = Robolectric.buildActivity(SymbolSearchActivity.class, searchIntent).setup().visible().get();
            RecyclerView offered = symbols.findViewById(R.id.symbols_recyclerview);
            waitFor(() -> texts(offered).contains("AAPL") && texts(offered).contains("MSFT"));
            ((EditText) symbols.findViewById(R.id.search_edittext)).setText("MS");
            waitFor(() -> !texts(offered).contains("AAPL"));
            assertEquals("MSFT", texts(offered).trim());
            offered.getChildAt(0).performClick();
            StartTour.record(symbols, screens.size() + 10);
            symbols.findViewById(R.id.done_button).performClick();
            shadowOf(history).receiveResult(searchIntent, shadowOf(symbols).getResultCode(), shadowOf(symbols).getResultIntent());
            TextView count = history.findViewById(R.id.num_of_trades);
            View pills = history.findViewById(R.id.filters_recyclerview);
            // the list's adapter diffs the rebuilt rows off the main thread and posts them back: wait until they are its rows
            waitFor(() -> count.getText().toString().endsWith(" 1") && texts(pills).contains("MSFT")
                    && all.getAdapter().getItemCount() == 3 && !texts(all).contains("AAPL"));
            StartTour.record(history, screens.size() + 11);
            assertTrue(count.getText() + " " + texts(pills), count.getText().toString().endsWith(" 1") && texts(pills).trim().equals("MSFT"));
            assertTrue(all.getAdapter().getItemCount() + " rows: " + texts(all) + " " + Thread.getAllStackTraces().entrySet().stream()
                    .filter(t -> t.getKey().getName().startsWith("pool-")).map(t -> t.getKey().getName() + " " + java.util.Arrays.toString(t.getValue()))
                    .collect(java.util.stream.Collectors.joining("\n")), all.getAdapter().getItemCount() == 3 && texts(all).contains("MSFT") && !texts(all).contains("AAPL"));
        } finally {
            System.clearProperty("standin.abFeatures");
            server.stop();
        }
    }

    /** The stand-in's working order of the user at this limit price, or null. */
    private static String[] bookOrder(StandInServer server, String user, String limit) {
        return server.ordersOf(user).stream().filter(o -> limit.equals(o[6]) && "Submitted".equals(o[5])).findFirst().orElse(null);
    }


    /** The words of the views shown under the view. */
    private static String texts(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String level(ListView levels, int row, int cell) {
        return ((TextView) levels.getAdapter().getView(row, null, levels).findViewById(cell)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
