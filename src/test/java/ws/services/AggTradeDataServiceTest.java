/*
 * Runs two checks on AggTradeDataService. First, a snapshot whose trade lacks commission and net
 * amount goes to onTradesSnapshotDetails, not to the error callback. Second, a later non-refresh
 * request for another range does not cancel the refresh the throttle postponed.
 */
package ws.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import account.Account;
import account.AllocationDetailsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AggTradeDataServiceTest {

    /** A snapshot whose trade has no commission or net amount (not asked in the field list) still reaches the listener. */
    @Test
    public void tradeWithoutCommissionKeepsTheSnapshot() {
        // Single-element arrays let the anonymous listener hand the error text and the trade list
        // back to the asserts.
        String[] error = {null};
        List<?>[] trades = {null};
        AggTradeDataService.TradesListener listener = new AggTradeDataService.TradesListener() {
            public void onTradesSnapshot(String id, Date from, Date to, String message, boolean refresh, String accountId) {
                error[0] = message;
            }

            public void onTradesSnapshotDetails(String id, Date from, Date to, List<AggTradeDataService.AggTrade> list, boolean hasMore,
                    boolean refresh, boolean incomplete, String currency, Map<String, String> codes, String accountId) {
                trades[0] = list;
            }
        };
        AggTradeDataService.TradesSnapshotCommand command = new AggTradeDataService.TradesSnapshotCommand(new Date(0), new Date(0),
                new AggTradeDataService("agg-trade-data").getLog(), listener, false, 0, true, "U1");
        // The one trade carries only account_id, trade_time and symbol. A parse failure would show
        // up as a non-null message in onTradesSnapshot instead of a one-item list.
        command.processMessage("1", "/trades", "{\"trades\":[{\"account_id\":\"U1\",\"trade_time\":1,\"symbol\":\"AAPL\"}],\"has_more\":false}", "80");
        assertNull(error[0]);
        assertEquals(1, trades[0].size());
    }

    /** A plain snapshot for another range leaves a refresh deferred by the throttle to run. */
    @Test
    public void plainRequestKeepsThePendingRefresh() {
        AggTradeDataService service = new AggTradeDataService("agg-trade-data");
        service.setServiceState(BaseWebSocketService.State.CONNECTING, null);
        Account account = new Account("U1", null, null, "USD", AllocationDetailsHolder.AllocationType.ACCOUNT, 0, null, 1);
        // Setting lastRequestTime to now makes the next request count as too soon, so the throttle
        // defers it into postponedFuture.
        service.lastRequestTime = System.currentTimeMillis();
        // This call, with true, is the refresh that gets deferred. The next call, with false and a
        // range 86,400,000 ms (one day) later, is the plain request that must leave it pending.
        service.requestTrades(account, "UTC", new Date(0), new Date(0), 10, Collections.emptyList(), true, null, "U1");
        service.requestTrades(account, "UTC", new Date(86400000L), new Date(86400000L), 10, Collections.emptyList(), false, null, "U1");
        assertFalse("pending refresh cancelled", service.postponedFuture.isCancelled());
    }
}
