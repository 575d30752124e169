package atws.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.portfolio.ia.IAOpenAccountActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.web.WebAppParams;
import backend.StandInServer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ssoserver.SsoAction;

/**
 * The main menu's Trade item shows the trade launcher in the main screen, its toolbox laid out;
 * its tools open their screens: Buy goes through the start screen to the contract search for a
 * buy order, the scanners, screener, calendar, IBot (the app's own assistant page: a question naming AAPL gets AAPL's prices from the stand-in, so does a tapped choice, the feedback is kept with the answer it rates, and its app links open their tools),
 * trading assistant and the option chain's, option
 * wizard's and connections' searches open theirs; AAPL picked in the book trader's search opens the book trader,
 * AAPL's option chain picked in the option chain tool's search opens AAPL's chain,
 * in the tax optimizer's (through the start screen) the tax optimizer; the trading settings open;
 * Portfolios asks for the account and opens the invest page of the advisor accounts for it;
 * its search field opens the contract search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeLaunchpadTest {

    @Test
    public void tradeLauncherOpensItsTools() throws Exception {
        StartTour.useWebView(); // the Portfolios tool's page opens in the app's web view
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            idle(1500);
            StartTour.record(main, screens.size() + 1);
            GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
            assertTrue("the toolbox is shown", grid.isShown() && grid.getChildCount() > 2);
            // Buy opens the start screen, which goes on to the contract search for a buy order
            grid.getChildAt(0).performClick();
            idle(300);
            Intent start = shadowOf(main).getNextStartedActivity();
            Activity root = Robolectric.buildActivity(RootContainerActivity.class, start).setup().visible().get();
            idle(1000);
            Intent search = shadowOf(root).getNextStartedActivity();
            assertNotNull("the buy search", search);
            assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
            assertEquals('B', search.getCharExtra("atws.act.contractdetails.orderSide", ' '));
            Activity searchScreen = Robolectric.buildActivity(QueryContractActivity.class, search).setup().visible().get();
            idle(1000);
            StartTour.record(searchScreen, screens.size() + 2);
            Thread.sleep(600);
            assertTrue("the search field", searchScreen.findViewById(R.id.EditTextContractSelect).isShown());
            Map<String, Intent> opened = new HashMap<>();
            Map<String, View> tiles = new HashMap<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tool = grid.getChildAt(i);
                tool.performClick();
                idle(300);
                Thread.sleep(600);
                opened.put(((TextView) tool.findViewById(R.id.text)).getText().toString(), shadowOf(main).getNextStartedActivity());
                tiles.put(((TextView) tool.findViewById(R.id.text)).getText().toString(), tool);
            }
            assertEquals("atws.activity.scanners.ScannerFiltersActivity", opened.get(main.getString(R.string.STOCK_SCANNER)).getComponent().getClassName());
            assertEquals("atws.activity.calendar.CalendarActivity", opened.get(main.getString(R.string.CALENDAR)).getComponent().getClassName());
            assertEquals("atws.activity.ccpcloud.ScannersWebAppActivity", opened.get(main.getString(R.string.ADVANCED_SCANNER)).getComponent().getClassName());
            assertEquals("atws.activity.screenersv2.ScreenerActivity", opened.get(main.getString(R.string.SCREENER)).getComponent().getClassName());
            assertEquals("atws.activity.ibbot.IBBotActivity", opened.get(main.getString(R.string.IBOT)).getComponent().getClassName());
            // the IBot's screen loads the app's own assistant page; an app link the page opens opens its tool
            Activity bot = Robolectric.buildActivity(IBBotActivity.class, opened.get(main.getString(R.string.IBOT))).setup().visible().get();
            WebView botPage = bot.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(botPage);
            assertEquals("file:///android_asset/index.html", shadowOf(botPage).getLastLoadedUrl());
            Object bridge = shadowOf(botPage).getJavascriptInterface("$app");
            // the page loaded: the assistant's handshake is answered, and a question naming AAPL gets AAPL's prices
            shadowOf(botPage).getWebViewClient().onPageFinished(botPage, shadowOf(botPage).getLastLoadedUrl());
            waitFor(() -> String.valueOf(shadowOf(botPage).getLastEvaluatedJavascript()).contains("setAttribs"));
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"userInput\",\"data\":{\"text\":\"What is aapl at?\"}}");
            waitFor(() -> String.valueOf(shadowOf(botPage).getLastEvaluatedJavascript()).contains("AAPL (APPLE INC, NASDAQ): last "));
            StartTour.record(bot, screens.size() + 3);
            assertTrue(shadowOf(botPage).getLastEvaluatedJavascript(), shadowOf(botPage).getLastEvaluatedJavascript().contains("\"message\""));
            // a choice the user taps in the page ("action") goes as input too; the feedback ("feedback") rates the last answer
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"action\",\"data\":{\"text\":\"MSFT\"}}");
            waitFor(() -> String.valueOf(shadowOf(botPage).getLastEvaluatedJavascript()).contains("MSFT (MICROSOFT CORP, NASDAQ): last "));
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"feedback\",\"data\":{\"rating\":\"up\"}}");
            waitFor(() -> !server.botFeedback.isEmpty());
            assertTrue(String.join(" | ", server.botFeedback.get(0)), server.botFeedback.get(0)[1].startsWith("MSFT (MICROSOFT CORP")
                    && server.botFeedback.get(0)[2].contains("\"T\":\"FB\"") && server.botFeedback.get(0)[2].contains("\"rating\":\"up\""));
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"openURL\",\"data\":{\"url\":\"tws://video?url=https%3A%2F%2Fvideo.example%2Fintro.mp4\"}}");
            Intent video = StartTour.waitForNextStart(bot);
            assertEquals("atws.activity.video.VideoActivity url=https%3A%2F%2Fvideo.example%2Fintro.mp4",
                    video.getComponent().getClassName() + " " + video.getStringExtra("atws.uri.query"));
            assertEquals("atws.activity.mta.MtaActivity", opened.get(main.getString(R.string.TRADING_ASSISTANT)).getComponent().getClassName());
            assertEquals(main.getString(R.string.MULTI_SELECTION_TITLE), opened.get(main.getString(R.string.OPTION_CHAIN)).getStringExtra("atws.selectcontract.title"));
            assertEquals(main.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD), opened.get(main.getString(R.string.OPTION_WIZARD)).getStringExtra("atws.selectcontract.title"));
            assertEquals("CONTRACT_DETAILS", opened.get(main.getString(R.string.CONNECTIONS)).getStringExtra("atws.selectcontract.redirect_target"));
            // the book trader's search: AAPL picked there opens the book trader
            assertEquals("atws.activity.alrafen.AlraFenActivity", pickAapl(opened.get(main.getString(R.string.BOOK_TRADER))).getComponent().getClassName());
            // the option chain tool's search: AAPL's option chain picked there opens AAPL's chain
            Activity chainSearch = Robolectric.buildActivity(QueryContractActivity.class, opened.get(main.getString(R.string.OPTION_CHAIN))).setup().visible().get();
            idle(500);
            ((EditText) chainSearch.findViewById(R.id.EditTextContractSelect)).setText("AAPL");
            View typeAhead = chainSearch.findViewById(R.id.type_ahead_pager);
            waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            ((View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            Intent chain = StartTour.waitForNextStart(chainSearch);
            assertEquals("atws.activity.combo.webapp.WebAppComboActivity", chain.getComponent().getClassName());
            assertEquals("AAPL", WebAppComboFragment.getStartParams(chain.getExtras()).getSymbol());
            assertEquals("265598@NASDAQ", WebAppComboFragment.getStartParams(chain.getExtras()).getUnderlyingContract().getConidEx());
            // the trading settings (the last tool asked for) and the tax optimizer go on from the start screen
            Activity settingsStart = Robolectric.buildActivity(RootContainerActivity.class, opened.get(main.getString(R.string.trading_settings_title))).setup().visible().get();
            assertEquals("atws.activity.trades.TradingSettingsActivity", StartTour.waitForNextStart(settingsStart).getComponent().getClassName());
            idle(1000);
            while (shadowOf(main).getNextStartedActivity() != null) {
                // further starts of the settings that the start screen made are dropped
            }
            tiles.get(main.getString(R.string.TAX_OPTIMIZER)).performClick();
            Activity taxStart = Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            Intent taxOptimizer = pickAapl(StartTour.waitForNextStart(taxStart));
            assertEquals("atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity", taxOptimizer.getComponent().getClassName());
            // Portfolios (the last tool) asked for the account, then the start screen opens the advisor
            // account's invest page for it
            DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AccountBottomSheetDialogFragment");
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            TextView accountRow = chooser.getDialog().findViewById(R.id.account_name);
            assertEquals(account, accountRow.getText().toString());
            ((View) accountRow.getParent()).performClick();
            Activity investStart = Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            Intent invest = StartTour.waitForNextStart(investStart);
            assertEquals(IAOpenAccountActivity.class.getName(), invest.getComponent().getClassName());
            SsoAction action = ((WebAppParams) invest.getParcelableExtra("atws.activity.webapp.url.data")).getSsoAction();
            assertEquals("IA_INVEST " + account + " mobile_trade", action.getAction() + " " + action.getParams().get("accountId") + " " + action.getParams().get("source"));
            Activity investPage = Robolectric.buildActivity(IAOpenAccountActivity.class, invest).setup().visible().get();
            idle(500);
            StartTour.record(investPage, screens.size() + 3);
            TextView investTitle = (TextView) ((BaseActivity) investPage).getToolbar().getTitleView();
            assertTrue("the invest page's title", investTitle.isShown() && main.getString(R.string.impactInvestTitle).equals(investTitle.getText().toString()));
            // the launcher's search field opens the contract search
            main.findViewById(R.id.search_symbols).performClick();
            assertEquals(QueryContractActivity.class.getName(), StartTour.waitForNextStart(main).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** Types AAPL into the contract search the intent opens and picks its stock; the next screen's intent. */
    static Intent pickAapl(Intent searchIntent) throws Exception {
        Activity search = Robolectric.buildActivity(QueryContractActivity.class, searchIntent).setup().visible().get();
        idle(500);
        EditText field = search.findViewById(R.id.EditTextContractSelect);
        field.setText("AAPL");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.query_result_list);
        waitFor(() -> list.isShown() && list.getChildCount() > 1);
        ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
        return StartTour.waitForNextStart(search);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(100);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
