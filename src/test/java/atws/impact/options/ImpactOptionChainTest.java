package atws.impact.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.tabs.TabLayout;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.buildinfo.AppBuildConfig;
import app.contracts.ComboContract;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.ImpactOrderEditFragment;
import app.contract.selection.ContractSelectedParcelable;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesTableRow;
import atws.impact.transactionhistory.ImpactTradeDetailsTest;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.shared.options.OptionsUtils;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.AppType;
import control.Control;
import utils.FeaturesHelper;

/**
 * The impact flavour's option chain, opened by the OPTIONS action for the underlying's record
 * (the server's A/B features without the option wizard): a tab for each expiration that the
 * back-end stand-in lists (the next Fridays), the calls of the first one at the strikes that the
 * stand-in computed around the underlying's price, each with its quote; the strike at the money
 * picked and the legs button pressed open the option's details: its price and the minimum
 * investment of one contract (the stand-in's multiplier); its order button opens the order ticket
 * for that option (through the start screen, which runs the parked intent), with its rules; 2 typed
 * are previewed at its price x 2 x 100 and, submitted, fill: the trade's details show the net amount
 * of the fill price x 2 x 100. The chain's settings open the option wizard, which loads the server's
 * option wizard page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOptionChainTest {

    @Test
    public void chainShowsStrikesAroundPriceWithQuotesAndOpensPickedOption() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword(), StartTour.OPEN_MS);
            BaseActivity main = (BaseActivity) screens.get(screens.size() - 1);
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject("{\"features\":[{\"id\":\"OPTION_CHAINS\",\"state\":0}]}"));
            OptionsUtils.openOptionChain(Control.getInstance().getRecord(new ComboContract("265598@NASDAQ")), main, main.getLog());
            Intent intent = StartTour.waitForNextStart(main);
            Activity chain = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ImpactOptionChainFragment fragment = (ImpactOptionChainFragment) ((FragmentHostActivity) chain).getMainFragment();
            waitFor(() -> fragment.getAdapter() != null && !fragment.getAdapter().getRowList().isEmpty());
            StartTour.record(chain, screens.size() + 1); // laid out as a phone screen: the rows it shows ask for their quotes
            waitFor(() -> fragment.getAdapter() != null && !fragment.getAdapter().getRowList().isEmpty()
                    && fragment.getAdapter().getRowList().stream().allMatch(r -> record(r).askPrice() != null && "OPT".equals(record(r).getSecType())));
            android.view.ViewGroup list = chain.findViewById(R.id.quotes_list);
            long quoted = fragment.getAdapter().getRowList().stream().filter(r -> Double.parseDouble(record(r).askPrice()) > 0).count();
            for (long end = System.currentTimeMillis() + 15_000; asksShown(list) < quoted && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the rows drawn before their quotes show them once redrawn
            }
            StartTour.record(chain, screens.size() + 1);

            TabLayout expirations = chain.findViewById(R.id.expirations);
            LocalDate friday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
            assertEquals(6, expirations.getTabCount());
            assertEquals(friday.format(DateTimeFormatter.ofPattern("MMM d ''yy", Locale.ROOT)).toUpperCase(Locale.ROOT),
                    expirations.getTabAt(0).getText().toString());
            List<QuotesTableRow> rows = fragment.getAdapter().getRowList();
            assertEquals(15, rows.size());
            double low = Double.parseDouble(((ImpactOptionChainSubscription.OptionContractKey) rows.get(0).getItem()).getStrike());
            double high = Double.parseDouble(((ImpactOptionChainSubscription.OptionContractKey) rows.get(14).getItem()).getStrike());
            double[] walked = server.priceRange("AAPL");
            assertTrue(low + " .. " + high + " around " + walked[0], low < walked[0] && walked[1] < high);
            assertEquals(2.5 * 14, high - low, 1e-9);
            for (QuotesTableRow row : rows) {
                assertEquals("OPT", record(row).getSecType());
                assertTrue(record(row).askPrice(), Double.parseDouble(record(row).askPrice()) > 0);
            }

            // the strike at the money is picked and its legs button opens its details
            QuotesTableRow picked = rows.get(7);
            fragment.onRowSelected(picked, fragment.getAdapter(), 7);
            chain.findViewById(R.id.legs_button).performClick();
            waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("ImpactOptionDetailBottomSheetFragment") != null
                    && fragment.getChildFragmentManager().findFragmentByTag("ImpactOptionDetailBottomSheetFragment").getView() != null);
            View sheet = fragment.getChildFragmentManager().findFragmentByTag("ImpactOptionDetailBottomSheetFragment").getView();
            waitFor(() -> ((TextView) sheet.findViewById(R.id.price)).getText().length() > 0);
            double price = Double.parseDouble(((TextView) sheet.findViewById(R.id.price)).getText().toString().replace("$", ""));
            assertTrue(price > 0);
            // a contract of 100 options at the price (the ask, a tick from the price shown)
            String minimum = ((TextView) sheet.findViewById(R.id.min_investment)).getText().toString().replaceAll("[^0-9.]", "");
            assertEquals(minimum, 100 * price, Double.parseDouble(minimum), 0.05);

            // its order button: through the start screen (the intent parked until the session allows
            // orders) to the order ticket for that option, whose rules the stand-in sends
            sheet.findViewById(R.id.create_order).performClick();
            Intent ticket = null;
            for (int i = 0; i < 4 && ticket == null; i++) {
                Intent next = StartTour.waitForNextStart(chain);
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ImpactOrderEditActivity.class.getName())) {
                    ticket = next;
                } else if (next != null && next.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                }
            }
            assertTrue("the order ticket opens", ticket != null);
            assertEquals(picked.getItem().getConidEx().conid(), ContractSelectedParcelable.fromIntent(ticket).getContract().conid());
            ImpactOrderEditActivity entry = (ImpactOrderEditActivity) Robolectric.buildActivity(ImpactOrderEditActivity.class, ticket).setup().get();
            ImpactOrderEditFragment form = (ImpactOrderEditFragment) entry.findOrderEditFragment();
            waitFor(() -> form.getOrderHolder().isRulesLoaded());
            StartTour.record(entry, screens.size() + 2);
            assertTrue("the option's rules", form.getOrderHolder().isRulesLoaded());
            String description = record(picked).contractDescription(); // its expiration, strike and side
            assertTrue(description, description.endsWith(" Call") && shows(entry.getWindow().getDecorView(), description));

            // 2 of it typed and previewed: the preview's amount is its price x 2 x 100 (the multiplier); submitted, it
            // fills, and its trade's details show the net amount of the fill price x 2 x 100
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("2");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.oe_preview_button).performClick();
            waitFor(() -> form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment") != null);
            DialogFragment preview = (DialogFragment) form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
            TextView amount = preview.requireView().findViewById(R.id.amount_value);
            waitFor(() -> amount.length() > 0);
            StartTour.record(preview.requireDialog(), "OptionPreview", screens.size() + 3);
            double ask = Double.parseDouble(record(picked).askPrice());
            assertEquals(amount.getText().toString(), ask * 2 * 100, Double.parseDouble(amount.getText().toString()), ask * 2 * 100 * 0.05);
            preview.requireView().findViewById(R.id.submitOrder).performClick();
            waitFor(() -> !server.ordersOf(StandInServer.defaultUser()).isEmpty() && "Filled".equals(server.ordersOf(StandInServer.defaultUser()).get(0)[5]));
            StartTour.waitForNextStart(entry); // the post-trade screen
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES).toIntent(entry), screens, StartTour.OPEN_MS);
            TradesFragment trades = (TradesFragment) ((ImpactTransactionHistoryFragment) ((FragmentHostActivity) screens.get(screens.size() - 1)).getMainFragment()).getTradesFragment();
            waitFor(() -> trades.adapter != null && trades.adapter.getCount() > 0 && trades.adapter.getItem(trades.adapter.getCount() - 1) instanceof TradesTableRow
                    && ((TradesTableRow) trades.adapter.getItem(trades.adapter.getCount() - 1)).getTrade() != null);
            int at = trades.adapter.getCount() - 1;
            String fill = ((TradesTableRow) trades.adapter.getItem(at)).getTrade().getBookId();
            trades.onItemClick(null, null, at, 0);
            StartTour.follow(StartTour.waitForNextStart(screens.get(screens.size() - 1)), screens, StartTour.OPEN_MS);
            Activity trade = screens.get(screens.size() - 1);
            waitFor(() -> ImpactTradeDetailsTest.row(trade.getWindow().getDecorView(), trade.getString(R.string.NET_AMOUNT)) != null);
            StartTour.record(trade, screens.size() + 3);
            String net = ImpactTradeDetailsTest.row(trade.getWindow().getDecorView(), trade.getString(R.string.NET_AMOUNT));
            assertEquals(net, Double.parseDouble(fill) * 2 * 100, Double.parseDouble(net.replaceAll("[^0-9.]", "")), 0.005);

            // the chain's settings offer the option wizard, which loads the stand-in's wizard page for the underlying
            chain.findViewById(R.id.settings_button).performClick();
            waitFor(() -> chain.findViewById(R.id.option_wizard_link) != null);
            chain.findViewById(R.id.option_wizard_link).performClick();
            Intent wizardIntent = StartTour.waitForNextStart(chain);
            assertEquals(ImpactOptionsWizardWebAppActivity.class.getName(), wizardIntent.getComponent().getClassName());
            Activity wizard = Robolectric.buildActivity(ImpactOptionsWizardWebAppActivity.class, wizardIntent).setup().visible().get();
            android.webkit.WebView web = wizard.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(wizard, screens.size() + 3);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/option_wizard?"));
            assertTrue("its toolbar", ((BaseActivity) wizard).getToolbar() != null && ((BaseActivity) wizard).getToolbar().isShown());
        } finally {
            server.stop();
        }
    }

    static control.Record record(QuotesTableRow row) {
        return Control.getInstance().getRecord(row.getItem().getConidEx());
    }

    /** The rows of the list whose ask cell (the second of their columns) shows a price. */
    static int asksShown(android.view.ViewGroup list) {
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.ViewGroup columns = list.getChildAt(i).findViewById(R.id.columns);
            shown += columns != null && columns.getChildCount() > 1 && ((TextView) columns.getChildAt(1).findViewById(R.id.TEXT)).length() > 0 ? 1 : 0;
        }
        return shown;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
