package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import atws.StartTour;
import atws.app.R;
import backend.StandInServer;
import control.ErrorReason;

/**
 * While the user stays logged in, the app answers the heartbeats of the session at the interval
 * that the login gave (here one second): the stand-in sees them and keeps the session, which it
 * would drop after a heartbeat left unanswered. Once the app is in the background for the
 * auto-logout time (one minute here), it logs out by itself: the stand-in sees the logout, and
 * the login screen shows when the user comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartbeatTest {

    @Test
    public void heartbeatsKeepTheSessionUntilTheAutoLogout() throws Exception {
        System.setProperty("standin.pingInterval", "1");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            int before = server.logins.heartbeatsOf(StandInServer.defaultUser());
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            int seen = server.logins.heartbeatsOf(StandInServer.defaultUser()) - before;
            assertTrue("heartbeats in 6 s at 1 s: " + seen, seen >= 3);
            // in the foreground the auto-logout time (one minute here) passes without a logout
            AutoLogoutMgr.logoutMinutesOverride = 1;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(List.of(StandInServer.defaultUser()), server.logins.loggedIn());

            // the user leaves the app: its screens stop, and a minute later it logs out
            for (Activity a : screens) {
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            Thread.sleep(500);
            assertEquals(List.of(), server.logins.loggedOut());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (int i = 0; i < 600 && server.logins.loggedOut().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of(StandInServer.defaultUser()), server.logins.loggedOut());

            // back in the app: the login screen
            Activity main = screens.get(screens.size() - 1);
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            StartTour.follow(StartTour.waitForNextStart(main), screens);
            Activity login = screens.get(screens.size() - 1);
            assertTrue("the login screen: " + login, login.findViewById(R.id.loginButton) != null);
            StartTour.record(login, "AutoLogoutLogin", 90);
            assertTrue("the reason shown", ShadowToast.showedToast(ErrorReason.TIMEOUT.getMessage()));
        } finally {
            AutoLogoutMgr.logoutMinutesOverride = null;
            server.stop();
            System.clearProperty("standin.pingInterval");
        }
    }
}
