package atws.activity.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug ping's thread ends when its screen unsubscribes, and a new one pings on when the
 * screen subscribes again.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPingSubscriptionTest {

    @Test
    public void unsubscribeEndsThePingThreadAndSubscribeStartsItAgain() throws Exception {
        ServerPingSubscription ping = new ServerPingSubscription();
        ping.startPing(1000);
        ServerPingSubscription.PingThread first = ping.pingThread;
        ping.onUnsubscribe();
        first.join(5000);
        assertFalse("the ping thread still runs after unsubscribe", first.isAlive());

        ping.onSubscribe();
        assertTrue(ping.pingThread != first && ping.pingThread.isAlive());
        ping.onUnsubscribe();
        ping.pingThread.join(5000);
    }
}
