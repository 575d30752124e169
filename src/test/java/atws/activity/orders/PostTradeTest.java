package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.base.BaseActivity;
import atws.activity.optionwizard.TwsOptionWizardWebAppActivity;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import backend.StandInServer;

/**
 * A market order typed into the ticket and submitted: the ticket closes and the post-trade screen
 * that it opens shows that order and the status the stand-in's book gives it; its book trader
 * button shows the depth of the stand-in's book for the contract, and its option wizard action opens
 * the wizard for the stock at the stand-in's wizard page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTradeTest {

    @Test
    public void submittedOrderOpensThePostTradeScreen() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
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

            // its book trader button opens the depth of the stand-in's book: levels a tick apart
            // around the last price, asks above it and bids below
            post.findViewById(R.id.btn_book_trader).performClick();
            AlraFenActivity book = Robolectric.buildActivity(AlraFenActivity.class, StartTour.waitForNextStart(post)).setup().get();
            ListView levels = book.findViewById(R.id.alrafen_levels_list);
            waitFor(() -> levels.getCount() == 11);
            StartTour.record(book, screens.size() + 2);
            double[] range = server.priceRange("AAPL");
            double last = Double.parseDouble(level(levels, 5, R.id.price_cell));
            assertTrue(last + " in " + range[0] + ".." + range[1], last >= range[0] - 0.01 && last <= range[1] + 0.01);
            assertEquals(String.format(Locale.ROOT, "%.2f", last + 0.05), level(levels, 0, R.id.price_cell));
            assertTrue(level(levels, 4, R.id.ask_cell).matches("\\d+") && level(levels, 4, R.id.bid_cell).isEmpty());
            assertTrue(level(levels, 6, R.id.bid_cell).matches("\\d+") && level(levels, 6, R.id.ask_cell).isEmpty());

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
        } finally {
            server.stop();
        }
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
