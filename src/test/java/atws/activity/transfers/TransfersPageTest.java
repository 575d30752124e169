package atws.activity.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.transferfunds.TransferFundsActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu's Transfers page looks up the stand-in's transfer links, then offers deposit,
 * withdrawal and position transfers (the rights and links that the stand-in gives); its deposit
 * opens the transfer funds page, signed on through the SSO service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransfersPageTest {

    @Test
    public void offersTheTransfersOfTheStandInsLinks() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity root = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(root).getNextStartedActivity();
            root.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(root, false).get("TRANSFERS"));
            Intent open = StartTour.waitForNextStart(root);
            Activity page = Robolectric.buildActivity(TransfersPageActivity.class, open).setup().get();
            RecyclerView list = page.findViewById(R.id.rvTransfersButtons);
            View deposit = null;
            long deadline = System.currentTimeMillis() + 60_000;
            while (deposit == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                View row = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.depositContainer) : null;
                deposit = row != null && row.getVisibility() == View.VISIBLE ? row : null;
            }
            assertNotNull("no deposit button", deposit);
            TextView withdraw = list.getChildAt(0).findViewById(R.id.withdrawContainer).findViewById(R.id.tvTitle);
            assertEquals("Withdraw funds", withdraw.getText().toString());
            List<String> titles = new ArrayList<>();
            for (int i = 1; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
            }
            assertTrue(titles.toString(), titles.contains("Transfer positions"));
            StartTour.record(page, 1);
            // Deposit: the stand-in's deposit link is an SSO link (action TransferFunds); through the start
            // screen it opens the transfer funds screen, which signs on (again through the start screen)
            // and loads the page the SSO service gave, signed on as the user with the account
            deposit.performClick();
            Activity funds = StartTour.followSsoPage(StartTour.waitForNextStart(page));
            assertEquals(TransferFundsActivity.class, funds.getClass());
            WebView web = funds.findViewById(R.id.tws_web_view);
            StartTour.record(funds, 2);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/TransferFunds?") && url.contains("type=deposit"));
            assertTrue(StartTour.signedOnPage(web).contains("standin (account " + StandInServer.accountOf(StandInServer.defaultUser()) + ")"));
        } finally {
            server.stop();
        }
    }
}
