package atws.activity.completelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.http2.CqeManager;
import app.impact.menu.ImpactMenuFactory;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The stand-in says at login that two messages wait for the user's confirmation: the completed
 * login asks the CQE services, the main screen in front asks whether to switch to them, "Switch"
 * opens their page signed on through the CQE sign-on, and the answer given there reaches the
 * stand-in. Closing is prevented (A/B PREVENT_LOGIN_MESSAGES_CLOSE): back goes to the page and the
 * screen stays; the page closes it, and the pending task the stand-in counts shows on the main
 * screen, the home page and the second flavour's menu; the home page opens the portal's page of
 * them through single sign-on, which lists the task.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginMessagesTest {

    @Test
    public void loginMessagesAreAnsweredThenPendingTasksShow() throws Exception {
        System.setProperty("standin.features", "81"); // the CQE services
        System.setProperty("standin.loginMessages", "2");
        System.setProperty("standin.abFeatures", "PREVENT_LOGIN_MESSAGES_CLOSE");
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            int shot = screens.size();
            focus(main);
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            StartTour.record(ask, "LoginMessagesQuestion", ++shot);
            assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("wait for your confirmation"));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent open = StartTour.waitForNextStart(main);
            Activity messages = Robolectric.buildActivity(CompleteLoginCQEMessagesActivity.class, open).setup().visible().get();
            WebView web = messages.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(messages, ++shot);
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            String page = StartTour.signedOnPage(web);
            assertTrue(page, page.contains("e-mail address of account " + account) && page.contains("terms of trading of account " + account));
            // the page's form: the first message confirmed; the stand-in keeps the answer and drops the message
            String reply = post(shadowOf(web).getLastLoadedUrl(), "id=contact&answer=confirm");
            assertEquals("standin contact confirm", String.join(" ", server.cqe.answers.get(0)));
            assertTrue(reply, !reply.contains("e-mail address") && reply.contains("terms of trading"));

            // closing prevented (FULL_EXPANDABLE): back goes to the page, the screen stays
            messages.onBackPressed();
            assertFalse(messages.isFinishing());
            assertTrue(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("{\"action\":\"back\"}"));
            sendJson(web, "{\"action\":\"close\"}");
            assertTrue(messages.isFinishing());
            StartTour.waitFor(() -> CqeManager.getCqeManager().getState().hasPendingTasks());
            assertEquals(1, CqeManager.getCqeManager().getState().getPendingCount());

            // the main screen in front again shows the pending task's notice
            focus(main);
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != ask);
            Dialog notice = ShadowDialog.getLatestDialog();
            StartTour.record(notice, "PendingTasks", ++shot);
            assertEquals("1 message waits for your confirmation.", ((TextView) notice.findViewById(R.id.cqeMessage)).getText().toString());
            assertEquals("View tasks", ((TextView) notice.findViewById(R.id.cqeLink)).getText().toString());
            // the second flavour's menu, built again, offers the pending tasks
            assertNotNull(ImpactMenuFactory.INSTANCE.getMenuItems(main, true).get("PENDING_PORTAL_TASKS"));
            // the home page, once ready, is told of them
            NavMenuItem2 item = DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("HOMEPAGE");
            Activity home = StartTour.follow(new Intent(main, RootContainerActivity.class).putExtras(item.getIntent().getExtras())
                    .putExtra("atws.root.fragment", item.getActivityClass()), new ArrayList<>(Collections.nCopies(shot, main))).get(shot);
            WebView homeWeb = home.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(homeWeb);
            shadowOf(homeWeb).getWebViewClient().onPageFinished(homeWeb, shadowOf(homeWeb).getLastLoadedUrl());
            sendJson(homeWeb, "{\"action\":\"ready\"}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(homeWeb).getLastEvaluatedJavascript()).contains("has_pending_tasks"));
            String told = String.valueOf(shadowOf(homeWeb).getLastEvaluatedJavascript());
            assertTrue(told, told.contains("\"flag\":true") && told.contains("\"message\":\"1 message waits for your confirmation.\""));
            // the page's open_pending_tasks opens the portal's page of them through single sign-on: signed
            // on as the user with the account, it lists the task that still waits
            sendJson(homeWeb, "{\"action\":\"open_pending_tasks\"}");
            Activity tasks = StartTour.followSsoPage(StartTour.waitForNextStart(home));
            StartTour.record(tasks, shot + 2);
            String list = StartTour.signedOnPage(tasks.findViewById(R.id.tws_web_view));
            assertTrue(list, list.contains("signed on as standin (account " + account + ")")
                    && list.contains("terms of trading of account " + account) && !list.contains("e-mail address"));
        } finally {
            server.stop();
            System.clearProperty("standin.features");
            System.clearProperty("standin.loginMessages");
            System.clearProperty("standin.abFeatures");
        }
    }

    /** The screen's window gets the focus again, as Android gives it to the screen in front. */
    static void focus(Activity screen) {
        ShadowViewRootImpl root = Shadow.extract(screen.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(false);
        root.callWindowFocusChanged(true);
    }

    /** A message of the page to the app, through the bridge the app gives the page. */
    static void sendJson(WebView web, String json) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("$app");
        bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, json);
    }

    /** The page's form posted as the page posts it: its reply. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
