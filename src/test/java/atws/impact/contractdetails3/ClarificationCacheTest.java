/*
 * Registers two waiters for the same conid and origin on a fresh ClarificationCache, then delivers
 * a single result through forwardToWaiter. Both waiters must be called in the order they were
 * registered. Each waiter appends its name and the result's key to a shared list.
 */
package atws.impact.contractdetails3;

import static org.junit.Assert.assertEquals;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contract.clarification.ClarificationCache;
import contract.clarification.ClarificationResult;
import control.TradeAction;
import crypto.ContractClarificationOrigin;

/** Two screens that ask for the same contract clarification while it is on its way both get it. */
@RunWith(RobolectricTestRunner.class)
public class ClarificationCacheTest {

    @Test
    public void everyWaiterOfAPendingRequestGetsTheResult() {
        ClarificationCache cache = new ClarificationCache();
        List<String> got = new ArrayList<>();
        ClarificationCache.ClarificationWaiter first = waiter("first", got);
        ClarificationCache.ClarificationWaiter second = waiter("second", got);
        ContractClarificationOrigin origin = ContractClarificationOrigin.CONTRACT;
        cache.requestClarification("265598", origin, first);
        cache.requestClarification("265598", origin, second);

        // The base and full keys come from the cache's own builders, using the requested conid and
        // origin with an UNKNOWN trade action and nulls.
        cache.forwardToWaiter("265598", cache.buildBaseKey("265598", origin, TradeAction.UNKNOWN, null),
                cache.buildFullKey("265598", origin, TradeAction.UNKNOWN, null, null, null), new ClarificationResult("crypto"));

        // List equality also checks order and count: each waiter is notified exactly once, the
        // first before the second.
        assertEquals(List.of("first crypto", "second crypto"), got);
        // Keeps both waiter objects reachable up to here, so garbage collection cannot drop them
        // before delivery, whatever kind of reference the cache holds.
        Reference.reachabilityFence(first);
        Reference.reachabilityFence(second);
    }

    private static ClarificationCache.ClarificationWaiter waiter(String name, List<String> got) {
        return new ClarificationCache.ClarificationWaiter() {
            @Override
            public void onResult(String conid, ClarificationResult result, boolean duplication) {
                got.add(name + " " + result.key);
            }
        };
    }
}
