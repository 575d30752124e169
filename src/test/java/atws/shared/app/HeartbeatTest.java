package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import backend.StandInServer;

/**
 * While the user stays logged in, the app answers the heartbeats of the session at the interval
 * that the login gave (here one second): the stand-in sees them and keeps the session, which it
 * would drop after a heartbeat left unanswered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartbeatTest {

    @Test
    public void heartbeatsKeepTheSession() throws Exception {
        System.setProperty("standin.pingInterval", "1");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            int before = server.logins.heartbeatsOf(StandInServer.defaultUser());
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            int seen = server.logins.heartbeatsOf(StandInServer.defaultUser()) - before;
            assertTrue("heartbeats in 6 s at 1 s: " + seen, seen >= 3);
            assertEquals(List.of(StandInServer.defaultUser()), server.logins.loggedIn());
        } finally {
            server.stop();
            System.clearProperty("standin.pingInterval");
        }
    }
}
