package atws.activity.contractdetails2;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.jaltavio.WorkingLimitOrderTest;
import atws.activity.melneno.restapiwebapp.priteno.PriteNoWebAppActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The newer details screen (feature 264 granted by the stand-in), from AAPL's watchlist row: its
 * menu's "Rearrange tabs" opens the tab editor; Options dragged below News and saved, the screen
 * opened again shows its tabs (Quote, Options: the others have no section for AAPL) and the tabs'
 * order is the editor's. The price panel under the header shows AAPL's market state. The chart fills the room left by the header and the bottom sheet; the
 * book shows under it when the page is scrolled. The position section shows the position and its actions; its
 * More lists View lots (event trading, feature 95, and the A/B feature SWAP granted), which opens the
 * open lots web app of AAPL, and Tax lots (swap not supported: feature 223 withheld). The menu's Chart settings shows
 * the chart section's settings sheet. An AAPL limit order placed through the ticket is listed in the orders section; its
 * sheet's Cancel starts the main screen, and the details page asks when Back brings it back: No keeps the order working,
 * Yes cancels it at the stand-in (the section shows it Cancelled).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4Test {

    @Test
    public void newerDetailsTabEditor() throws Exception {
        StartTour.useWebView();
        System.setProperty("standin.features", "264,95,-223"); // the newer details (CONTRACT_DETAILS_4), event trading; swap not supported
        System.setProperty("standin.abFeatures", "SWAP"); // the position's view lots
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            // an AAPL limit order below the market, working at the stand-in (placed through the ticket)
            WorkingLimitOrderTest.placeWorkingOrder(server, StandInServer.defaultUser(), screens, Math.floor(server.priceRange("AAPL")[0] * 0.5));
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            assertEquals(ContractDetailsActivity4.class.getName(), intent.getComponent().getClassName());
            ActivityController<ContractDetailsActivity4> ctl = Robolectric.buildActivity(ContractDetailsActivity4.class, intent).setup().visible();
            ContractDetailsActivity4 details = ctl.get();
            ContractDetailsTest.waitFor(() -> details.getActiveFragment() != null && !details.getMenuItems().isEmpty());
            // the price panel under the header shows the market state
            TextView marketState = details.findViewById(R.id.mktOpenState);
            ContractDetailsTest.waitFor(() -> Record.MktOpenStatus.OPEN.displayName().equals(marketState.getText().toString()));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(details, screens.size() + 1);
            assertEquals(Record.MktOpenStatus.OPEN.displayName(), marketState.getText().toString());
            // the chart takes the room between the header's fixed part and the bottom sheet's header
            // (larger charts, a new user's default); the book follows it when the page is scrolled
            View holder = details.findViewById(R.id.chart_holder);
            java.util.function.IntSupplier room = () -> details.findViewById(R.id.coordinator).getHeight() - details.findViewById(R.id.appBarLayout).getHeight()
                + details.findViewById(R.id.mkt_data_holder).getHeight() - details.findViewById(R.id.bottom_sheet_header_container).getHeight();
            ContractDetailsTest.waitFor(() -> holder.getHeight() == room.getAsInt());
            assertEquals(room.getAsInt(), holder.getHeight());
            ((View) details.findViewById(R.id.sections_container).getParent()).scrollTo(0, holder.getHeight() / 2);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(details, screens.size() + 2);
            // the page menu's Chart settings (dialog 40): the page hands it to its tabs' chart section, which shows its
            // settings sheet (bar sizes and periods of AAPL's chart, the time zone row)
            ((List<PageConfigContext>) details.getMenuItems()).stream().filter(c -> details.getString(R.string.CHART_SETTINGS_2).equals(c.getTitle())).findFirst().get().getAction().run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            assertTrue(settings instanceof atws.shared.chart.ChartSettingsDialog && settings.isShowing());
            View sheet = settings.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            StartTour.record(sheet, "ChartSettings", screens.size() + 7); // the whole sheet, as dragged open
            assertTrue(ExitStrategyTest.text(sheet, "Local time zone (UTC)") != null);
            settings.dismiss();
            // the order's row in the orders section: its sheet, Cancel; the switch logic starts the main screen and runs the
            // cancel on the details page (the screen that asked), which asks (dialog 12, the section's) when Back brings it
            // back; No keeps the order working, Cancel again and Yes cancels it at the stand-in
            atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment orders = (atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment)
                    details.getActiveFragment().getChildFragmentManager().findFragmentByTag(atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor.ORDERS.fragmentTag());
            java.util.function.Supplier<String> orderRow = () -> ((TextView) orders.ordersList.getAdapter().getView(0, null, orders.ordersList).findViewById(R.id.tv_description)).getText().toString();
            ContractDetailsTest.waitFor(() -> orders.ordersList.getCount() > 0);
            assertTrue(orderRow.get(), orderRow.get().endsWith("DAY: Submitted"));
            orders.ordersList.performItemClick(orders.ordersList.getAdapter().getView(0, null, orders.ordersList), 0, 0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog orderSheet = ((atws.activity.contractdetails.ContractDetailsOrderBottomSheet) orders.getChildFragmentManager().findFragmentByTag("ORDER_SHEET")).requireDialog();
            StartTour.record(orderSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet), "OrderSheet", screens.size() + 8);
            orderSheet.findViewById(R.id.cancel_order).performClick();
            Dialog sure = backFromCancel(ctl);
            StartTour.record(details, "CancelReturn", screens.size() + 10);
            StartTour.record(sure, "CancelQuestion", screens.size() + 9);
            sure.findViewById(android.R.id.button2).performClick();
            orderSheet.findViewById(R.id.cancel_order).performClick(); // the sheet stays open on No
            sure = backFromCancel(ctl);
            assertEquals("BUY 5 AAPL Submitted", WorkingLimitOrderTest.book(server, StandInServer.defaultUser())); // No kept it working
            sure.findViewById(android.R.id.button1).performClick();
            ContractDetailsTest.waitFor(() -> WorkingLimitOrderTest.book(server, StandInServer.defaultUser()).endsWith("Cancelled") && orderRow.get().endsWith("Cancelled"));
            assertEquals("BUY 5 AAPL Cancelled", WorkingLimitOrderTest.book(server, StandInServer.defaultUser()));
            assertTrue(orderRow.get(), orderRow.get().endsWith("DAY: Cancelled")); // the section keeps the closed order, marked Cancelled
            assertTrue(!orderSheet.isShowing());
            // the position's View lots (event trading, swap on) is one of the row's actions under More, beside Tax lots
            // (swap not supported): View lots opens the open lots web app of AAPL
            View position = details.getActiveFragment().getChildFragmentManager().findFragmentByTag(
                    atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor.POSITION.fragmentTag()).requireView();
            ContractDetailsTest.waitFor(() -> ExitStrategyTest.text(position, details.getString(R.string.MORE_)) != null);
            ExitStrategyTest.text(position, details.getString(R.string.MORE_)).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ContractDetailsTest.waitFor(() -> ExitStrategyTest.text(actions, details.getString(R.string.VIEW_LOTS)) != null);
            StartTour.record(actions, "PositionActions", screens.size() + 6);
            assertTrue(ExitStrategyTest.text(actions, details.getString(R.string.TAX_LOTS)) != null);
            View lotsItem = ExitStrategyTest.text(actions, details.getString(R.string.VIEW_LOTS));
            while (!lotsItem.isClickable()) {
                lotsItem = (View) lotsItem.getParent();
            }
            lotsItem.performClick();
            Intent lots = StartTour.waitForNextStart(details);
            assertEquals(PriteNoWebAppActivity.class.getName(), lots.getComponent().getClassName());
            PriteNoWebAppActivity lotsPage = Robolectric.buildActivity(PriteNoWebAppActivity.class, lots).setup().visible().get();
            ContractDetailsTest.waitFor(() -> lotsPage.findViewById(R.id.tws_web_view) != null);
            android.webkit.WebView lotsWeb = lotsPage.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(lotsWeb);
            StartTour.record(lotsPage, screens.size() + 5);
            String lotsUrl = shadowOf(lotsWeb).getLastLoadedUrl();
            assertTrue(lotsUrl, lotsUrl.contains("/webapp/openlots_cp?") && lotsUrl.contains("conid=265598") && lotsUrl.contains("closeLotsMode=false"));
            assertEquals(Integer.valueOf(265598), ((atws.shared.web.WebAppParams) lots.getParcelableExtra("atws.activity.webapp.url.data")).getConid());
            lotsPage.finish();
            List<String> before = tabs(details);
            ((List<PageConfigContext>) details.getMenuItems()).stream().filter(c -> details.getString(R.string.REARRANGE_TABS).equals(c.getTitle())).findFirst().get().getAction().run();
            Intent editorIntent = StartTour.waitForNextStart(details);
            ContractDetails4TabEditActivity editor = Robolectric.buildActivity(ContractDetails4TabEditActivity.class, editorIntent).setup().visible().get();
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            ContractDetailsTest.waitFor(() -> rows.getChildCount() > 2);
            // Options dragged below News: the user's drag ends in the touch callback's move
            new atws.activity.quotes.edit.QuotesPageEditTouchCallback(editor.getAdapter()).onMove(rows, rows.findViewHolderForAdapterPosition(1), rows.findViewHolderForAdapterPosition(2));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            List<String> order = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                order.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_text)).getText().toString());
            }
            assertEquals("News", order.get(1));
            assertEquals("Options", order.get(2));
            StartTour.record(editor, screens.size() + 3);
            editor.getToolbar().getNavigationView().performClick();
            Dialog save = ShadowDialog.getLatestDialog();
            assertTrue(save.isShowing());
            save.findViewById(android.R.id.button1).performClick();
            ContractDetailsTest.waitFor(editor::isFinishing);
            assertTrue(editor.isFinishing());

            details.finish();
            ContractDetailsActivity4 again = Robolectric.buildActivity(ContractDetailsActivity4.class, intent).setup().visible().get();
            ContractDetailsTest.waitFor(() -> again.getActiveFragment() != null && tabs(again).size() == before.size());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(again, screens.size() + 4);
            List<String> expected = new ArrayList<>(order);
            expected.retainAll(before);
            assertEquals(expected, tabs(again));
            // the order is kept: the tabs in the editor's new order
            List<String> kept = new ArrayList<>();
            atws.activity.contractdetails4.config.ContractDetails4TabDescriptor.getTabs().forEach(t -> kept.add(t.title(null)));
            assertEquals(order, kept);
        } finally {
            server.stop();
            System.clearProperty("standin.features");
            System.clearProperty("standin.abFeatures");
        }
    }

    /**
     * As a device runs the sheet's Cancel: the main screen that the switch logic starts covers the details page (paused,
     * stopped) until Back finishes it and the page comes back (restarted, started, resumed); returns the question
     * (dialog 12) that the page shows among its dialogs (its bottom sheets show again on its start).
     */
    static Dialog backFromCancel(ActivityController<ContractDetailsActivity4> ctl) throws Exception {
        Intent main = StartTour.waitForNextStart(ctl.get());
        assertEquals(atws.activity.main.RootContainerActivity.class.getName(), main.getComponent().getClassName());
        ctl.pause().stop();
        Robolectric.buildActivity(atws.activity.main.RootContainerActivity.class, main).setup().pause().stop().destroy();
        ctl.restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.getOwnerActivity() == ctl.get()
                && d.findViewById(android.R.id.button2) != null).reduce((a, b) -> b).get();
    }

    static List<String> tabs(ContractDetailsActivity4 details) {
        com.google.android.material.tabs.TabLayout tabs = details.getActiveFragment().getView().findViewById(R.id.cd4_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
