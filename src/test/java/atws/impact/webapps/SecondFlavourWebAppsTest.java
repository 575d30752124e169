package atws.impact.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import app.buildinfo.AppBuildConfig;
import app.impact.menu.ImpactMenuFactory;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import atws.impact.carbonoffsets.CarbonOffsetsWebAppActivity;
import atws.impact.legal.ImpactLegalActivity;
import backend.StandInServer;
import control.AppType;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second flavour's web apps that its menu opens: Carbon offsets (the account holds offsets) shows
 * the carbon offsets web app at the stand-in's link with the account's id, and Feedback (a user allowed
 * feedback) the feedback web app in its sheet, and Legal the disclosure page of the second flavour's web app, and
 * the trade launchpad's Fund account (a user holding the right) the funding page, all signed on through the SSO service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondFlavourWebAppsTest {

    @Test
    public void menuWebAppsLoadTheirPages() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        System.setProperty("standin.features", "162");
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            idle(1000);
            String base = "http://127.0.0.1:" + server.getPort() + "/webapp/";
            java.util.Map<String, NavMenuItem2> items = ImpactMenuFactory.INSTANCE.getMenuItems(main, false);
            NavMenuItem2 offsets = items.get("CARBON_OFFSETS_ID");
            assertNotNull("the menu offers Carbon offsets", offsets);
            main.getCurrentNavMenu().handleNavTarget(offsets);
            Intent open = StartTour.waitForNextStart(main);
            if (RootContainerActivity.class.getName().equals(open.getComponent().getClassName())) {
                // the full-authentication screens open through the start screen
                open = StartTour.waitForNextStart(Robolectric.buildActivity(RootContainerActivity.class, open).setup().visible().get());
            }
            assertEquals(CarbonOffsetsWebAppActivity.class.getName(), open.getComponent().getClassName());
            Activity carbon = Robolectric.buildActivity(CarbonOffsetsWebAppActivity.class, open).setup().visible().get();
            WebView web = carbon.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            idle(500);
            StartTour.record(carbon, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + "carbon_offset?") && url.contains("acctId=" + control.Control.instance().currentAccount().getAccountId()));
            // the web app signs on (first-commit CarbonOffsetsWebAppFragment is RestApi_SSO; the stand-in's descriptor says sso)
            assertTrue(StartTour.signedOnPage(web).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            carbon.finish();
            // a user allowed feedback (162): the menu's feedback entry opens the feedback sheet, whose web app
            // (first-commit FeedbackUrlLogic.isSsoRequired) loads the stand-in's feedback page, signed on
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("FEEDBACK"));
            RootContainerActivity root = main;
            StartTour.waitFor(() -> root.getSupportFragmentManager().findFragmentByTag("FeedbackBottomSheet") != null
                    && root.getSupportFragmentManager().findFragmentByTag("FeedbackBottomSheet").getChildFragmentManager().findFragmentByTag("FeedbackWebAppFragment") != null);
            WebView feedback = root.getSupportFragmentManager().findFragmentByTag("FeedbackBottomSheet").getChildFragmentManager()
                    .findFragmentByTag("FeedbackWebAppFragment").getView().findViewById(R.id.tws_web_view);
            StartTour.waitForPage(feedback);
            String feedbackUrl = shadowOf(feedback).getLastLoadedUrl();
            assertTrue(feedbackUrl, feedbackUrl.startsWith(base + "feedback?") && feedbackUrl.contains("type=general"));
            assertTrue(StartTour.signedOnPage(feedback).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            // Legal: the legal documents (first-commit ImpactLegalSubscription, RestApi_SSO) load the disclosure page of the
            // second flavour's web app (impact_dashboard), signed on
            Thread.sleep(600);
            main.getCurrentNavMenu().handleNavTarget(ImpactMenuFactory.INSTANCE.getMenuItems(main, false).get("LEGAL_ID"));
            Intent legalOpen = StartTour.waitForNextStart(main);
            assertEquals(ImpactLegalActivity.class.getName(), legalOpen.getComponent().getClassName());
            Activity legal = Robolectric.buildActivity(ImpactLegalActivity.class, legalOpen).setup().visible().get();
            WebView legalWeb = legal.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(legalWeb);
            idle(500);
            StartTour.record(legal, screens.size() + 2);
            String legalUrl = shadowOf(legalWeb).getLastLoadedUrl();
            assertTrue(legalUrl, legalUrl != null && legalUrl.startsWith(base + "impact_dashboard/disclosure?"));
            assertTrue(StartTour.signedOnPage(legalWeb).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            // Fund account: the trade launchpad (the main screen's button) offers it to a user who holds the
            // FINANCIAL_INBOUND right (PermissionChecker: the stand-in's answer to the rights asked at the login);
            // it opens the stand-in's TA_FUND_ACCOUNT page, signed on
            legal.finish();
            Thread.sleep(600);
            main.findViewById(R.id.tradeLaunchpadFAB).performClick();
            StartTour.waitFor(() -> root.getSupportFragmentManager().findFragmentByTag("trade_launchpad") != null);
            android.app.Dialog sheet = ((androidx.fragment.app.DialogFragment) root.getSupportFragmentManager().findFragmentByTag("trade_launchpad")).getDialog();
            android.widget.TextView fund = sheet.findViewById(R.id.btn_fund_account);
            assertTrue("Fund account is offered", fund.isShown() && "Fund account".equals(fund.getText().toString()));
            StartTour.record(sheet, "trade_launchpad", screens.size() + 3);
            fund.performClick();
            Activity funding = StartTour.followSsoPage(StartTour.waitForNextStart(main));
            StartTour.record(funding, screens.size() + 4);
            String fundUrl = shadowOf((WebView) funding.findViewById(R.id.tws_web_view)).getLastLoadedUrl();
            assertTrue(fundUrl, fundUrl.startsWith(base + "TA_FUND_ACCOUNT?"));
            assertTrue(StartTour.signedOnPage(funding.findViewById(R.id.tws_web_view)).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
