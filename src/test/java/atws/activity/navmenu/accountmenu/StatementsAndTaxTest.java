package atws.activity.navmenu.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.app.R;
import atws.impact.friendreferral.ImpactFriendReferralActivity;
import backend.StandInServer;
import control.AppType;

/**
 * The second flavour's menu drawer: its Statements and tax entry opens the account menu's page of
 * that name, which lists the statement pages that the stand-in gave for the kind; tapping Tax forms
 * opens that page in the app, signed on through the SSO service. The referral entry (an A/B feature of the user) opens the referral page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatementsAndTaxTest {

    @Test
    public void drawerEntryListsTheStatementPagesAndOpensOne() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name()); // its main screen has the menu drawer
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            BaseNavMenu menu = main.delegate.getDrawerMenu();
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            menu.recyclerView.scrollToPosition(menu.adapter.getItemCount() - 1); // the entry is near the end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            List<View> entry = HelpAndFeedbackTest.shown(main, main.getString(R.string.STATEMENTS_AND_TAX));
            assertFalse("the drawer's Statements and tax entry", entry.isEmpty());
            rowOf(entry.get(0)).performClick();
            Intent open = StartTour.waitForNextStart(main);
            assertEquals(AccountMenuSubActivity.class.getName(), open.getComponent().getClassName());
            Activity statements = Robolectric.buildActivity(AccountMenuSubActivity.class, open).setup().visible().get();
            List<View> taxForms = List.of();
            for (int i = 0; i < 300 && taxForms.isEmpty(); i++) { // the pages come from the stand-in
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                taxForms = HelpAndFeedbackTest.shown(statements, "Tax forms");
            }
            StartTour.record(statements, screens.size() + 2);
            assertFalse("the Trade reports entry", HelpAndFeedbackTest.shown(statements, "Trade reports").isEmpty());
            assertEquals("one Tax forms entry", 1, taxForms.size());
            rowOf(taxForms.get(0)).performClick();
            // its link is an SSO link: the page of its action, signed on through the SSO service
            Activity page = StartTour.followSsoPage(StartTour.waitForNextStart(statements));
            android.webkit.WebView web = page.findViewById(R.id.tws_web_view);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/tax_forms?"));
            assertTrue(StartTour.signedOnPage(web).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
            page.finish();

            // the A/B feature that the stand-in grants (IMPACT_ALLOCATION_PAGE) puts the referral entry last in the drawer
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            menu.recyclerView.scrollToPosition(menu.adapter.getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(600);
            List<View> referral = HelpAndFeedbackTest.shown(main, main.getString(R.string.IMPACT_REFERRAL_FEE));
            assertFalse("the drawer's referral entry", referral.isEmpty());
            rowOf(referral.get(0)).performClick();
            Intent refer = StartTour.waitForNextStart(main);
            assertEquals(ImpactFriendReferralActivity.class.getName(), refer.getComponent().getClassName());
            Activity referralPage = Robolectric.buildActivity(ImpactFriendReferralActivity.class, refer).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(referralPage, screens.size() + 3);
            assertFalse("the referral page's title", HelpAndFeedbackTest.shown(referralPage, referralPage.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE)).isEmpty());
        } finally {
            server.stop();
        }
    }

    private static View rowOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
