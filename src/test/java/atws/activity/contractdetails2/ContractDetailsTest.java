package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.quoteinfo.ui.BboExchangesDialog;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.impact.explore.iainvest.IAInvestActivity;
import atws.impact.explore.iaportfolio.IAPortfolioActivity;
import atws.shared.web.WebAppParams;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contract details from a watchlist row: the first row (AAPL) of the main screen's watchlist opens
 * the details of its contract; on the install's first open the trading notice shows over them until its
 * OK; the details' price panel shows the stand-in's quote (last, its change and change percent, bid below ask),
 * whose exchanges, tapped, open the exchanges dialog naming them (the last trade's, then the bid's),
 * with the sections under it: the hot news page signed on through the SSO service, market data (volume)
 * and the account's position in it; the stock's hot
 * fundamentals section, expanded, opens the fundamentals web app at its "more" page for the contract,
 * whose manage_ia_model opens the advisor model's page, and whose model portfolio page's invest opens
 * the invest page for the account picked; both pages signed on through the SSO service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractDetailsTest {

    @Test
    public void watchlistRowOpensDetailsWithTheQuote() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            assertEquals(ContractDetailsActivity2.class.getName(), intent.getComponent().getClassName());
            Activity details = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().visible().get();
            // the first open of the install: the trading notice (dialog 105) over the details, and its OK
            AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("the notice shows", notice.isShowing());
            assertEquals(details.getString(R.string.TRADING_NOTICE), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
            StartTour.record(notice, "TradingNotice", screens.size() + 1);
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("OK closes the notice", notice.isShowing());
            TextView last = details.findViewById(R.id.priceS);
            waitFor(() -> last.isShown() && last.getText().length() > 0);
            // the change view reads the quote's change, the change-percent view its change percent ("+" before a rise)
            TextView change = details.findViewById(R.id.changeS);
            TextView changePercent = details.findViewById(R.id.changePercentS);
            Supplier<String> quoted = () -> aapl.getChange() + " " + (Character.isDigit(aapl.getChangePercent().charAt(0)) ? "+" : "") + aapl.getChangePercent();
            waitFor(() -> (change.getText() + " " + changePercent.getText()).equals(quoted.get()));
            assertEquals(quoted.get(), change.getText() + " " + changePercent.getText());
            // the sections under the price panel: the stand-in's volume and the account's AAPL position
            ViewGroup sections = details.findViewById(R.id.sections_container);
            waitFor(() -> texts(sections, new ArrayList<>()).stream().anyMatch(t -> t.startsWith("Long ")));
            // the hot news on top (the stand-in's web apps name lasthot): its page for the contract, signed on through the SSO service
            WebView news = ((ContractDetailsActivity2) details).getSectionById("r2_lasthot").getRootView().findViewById(R.id.tws_web_view);
            StartTour.waitForPage(news);
            StartTour.record(details, screens.size() + 1);
            String newsUrl = shadowOf(news).getLastLoadedUrl();
            assertTrue(newsUrl, newsUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/lasthot?") && newsUrl.contains("conid=265598"));
            assertTrue(StartTour.signedOnPage(news).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            List<String> shown = texts(sections, new ArrayList<>());
            assertTrue(shown.toString(), shown.containsAll(List.of("Market data", "Volume", "Position")));
            assertTrue(((TextView) details.findViewById(R.id.descriptionS)).getText().toString().startsWith("AAPL"));
            assertEquals(Double.parseDouble(aapl.lastPrice()), Double.parseDouble(last.getText().toString()), 190 * 0.01);
            double bid = Double.parseDouble(((TextView) details.findViewById(R.id.bidPriceS)).getText().toString());
            double ask = Double.parseDouble(((TextView) details.findViewById(R.id.askPriceS)).getText().toString());
            assertTrue("bid " + bid + " below ask " + ask, bid < ask);
            // the quote's exchanges (the stand-in's letter codes): a tap on its last trade's, then on its bid's, opens the
            // exchanges dialog (123), which names them
            details.findViewById(R.id.lastExchangeContainer).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BboExchangesDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog exchanges = ShadowDialog.getLatestDialog();
            assertTrue("the exchanges dialog is built and shown", exchanges instanceof BboExchangesDialog && exchanges.isShowing());
            StartTour.record(exchanges, "LastExchange", screens.size() + 1);
            String named = ((TextView) exchanges.findViewById(R.id.exchangesText)).getText().toString();
            assertTrue(named, List.of("NASDAQ(N)", "ARCA(A)").contains(named)); // the one exchange of the last trade
            exchanges.findViewById(android.R.id.button1).performClick(); // OK removes the dialog
            waitFor(() -> !exchanges.isShowing());
            details.findViewById(R.id.bidExchangeContainer).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != exchanges && ShadowDialog.getLatestDialog().isShowing());
            Dialog bidExchanges = ShadowDialog.getLatestDialog();
            assertTrue(bidExchanges instanceof BboExchangesDialog && "NA".equals(aapl.getBidExchange()));
            StartTour.record(bidExchanges, "BidExchanges", screens.size() + 1);
            assertEquals("NASDAQ(N), ARCA(A)", ((TextView) bidExchanges.findViewById(R.id.exchangesText)).getText().toString());
            bidExchanges.findViewById(android.R.id.button1).performClick();
            waitFor(() -> !bidExchanges.isShowing());

            // the fundamentals section that the stand-in names hot for a stock: its "show more" opens the fundamentals web app
            waitFor(() -> texts(sections, new ArrayList<>()).contains("Fundamentals"));
            SectionExtraWebApp fundamentals = (SectionExtraWebApp) ((ContractDetailsActivity2) details).getSectionById("r2_fundamentals");
            fundamentals.getRootView().findViewById(R.id.sectionTitleContainer).performClick();
            waitFor(() -> fundamentals.m_showMoreLink.isShown());
            assertTrue("the expanded section offers more", fundamentals.m_showMoreLink.isShown());
            StartTour.record(details, screens.size() + 2);
            fundamentals.m_showMoreLink.performClick();
            Intent open = StartTour.waitForNextStart(details);
            assertEquals(FundamentalsWebAppActivity.class.getName(), open.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(FundamentalsWebAppActivity.class, open).setup().visible().get();
            WebView web = page.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/fundamentals/more?") && url.contains("conid=265598"));
            // the page's link to a model portfolio (a handler of the fundamentals subscription's family) opens the portfolio web app at it
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"ia-url-open\",\"data\":{\"url\":\"" + url + "\"}}");
            Intent model = StartTour.waitForNextStart(page);
            StartTour.record(page, screens.size() + 3);
            assertEquals(IAPortfolioActivity.class.getName(), model.getComponent().getClassName());
            assertEquals(url, ((WebAppParams) model.getParcelableExtra("atws.activity.webapp.url.data")).getBaseUrl());
            // the page's manage_ia_model opens the advisor model's page (through its SSO action), signed on
            String who = "standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")";
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"manage_ia_model\",\"data\":{\"model\":\"M1\"}}");
            WebView manage = StartTour.followSsoPage(StartTour.waitForNextStart(page)).findViewById(R.id.tws_web_view);
            String manageUrl = shadowOf(manage).getLastLoadedUrl();
            assertTrue(manageUrl, manageUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/IA_SIMULATION?") && manageUrl.contains("model=M1"));
            assertTrue(StartTour.signedOnPage(manage).contains(who));
            // the model portfolio page's invest: for the account picked, the invest page of the model, signed on
            FragmentActivity portfolio = Robolectric.buildActivity(IAPortfolioActivity.class, model).setup().visible().get();
            WebView portfolioWeb = portfolio.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(portfolioWeb);
            shadowOf(portfolioWeb).getWebViewClient().onPageFinished(portfolioWeb, shadowOf(portfolioWeb).getLastLoadedUrl());
            Object portfolioBridge = shadowOf(portfolioWeb).getJavascriptInterface("$app");
            portfolioBridge.getClass().getMethod("sendJSON", String.class).invoke(portfolioBridge, "{\"action\":\"invest\",\"data\":{\"model\":\"M2\"}}");
            waitFor(() -> portfolio.getSupportFragmentManager().findFragmentByTag("AccountBottomSheetDialogFragment") != null);
            Dialog chooser = ((DialogFragment) portfolio.getSupportFragmentManager().findFragmentByTag("AccountBottomSheetDialogFragment")).getDialog();
            ((View) chooser.findViewById(R.id.account_name).getParent()).performClick();
            Activity invest = StartTour.followSsoPage(StartTour.waitForNextStart(portfolio));
            StartTour.record(invest, screens.size() + 4);
            assertEquals(IAInvestActivity.class, invest.getClass());
            WebView investWeb = invest.findViewById(R.id.tws_web_view);
            String investUrl = shadowOf(investWeb).getLastLoadedUrl();
            assertTrue(investUrl, investUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/IMPACT_INVEST?") && investUrl.contains("model=M2"));
            assertTrue(StartTour.signedOnPage(investWeb).contains(who));
        } finally {
            server.stop();
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static QuotesFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            QuotesFragment found = f instanceof QuotesFragment ? (QuotesFragment) f : f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
