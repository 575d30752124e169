package atws.activity.debug;

import static org.junit.Assert.assertTrue;

import atws.activity.main.ServerPingSubscription;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ping tab names the shortest round trip of the pings the fastest and the longest the slowest. */
@RunWith(RobolectricTestRunner.class)
public class DebugPingFragmentTest {

    @Test
    public void fastestIsTheShortestRoundTrip() {
        // three pings: 120, 300 and 80 ms
        String shown = new DebugPingFragment().formatStats(new ServerPingSubscription.PingStats(3, 80, 166.667, 300, 80));
        assertTrue(shown, shown.contains("Fastest time: 80 ms\n") && shown.contains("Slowest time: 300 ms"));
    }
}
