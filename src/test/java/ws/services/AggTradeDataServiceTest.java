package ws.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AggTradeDataServiceTest {

    /** A snapshot whose trade has no commission or net amount (not asked in the field list) still reaches the listener. */
    @Test
    public void tradeWithoutCommissionKeepsTheSnapshot() {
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
        command.processMessage("1", "/trades", "{\"trades\":[{\"account_id\":\"U1\",\"trade_time\":1,\"symbol\":\"AAPL\"}],\"has_more\":false}", "80");
        assertNull(error[0]);
        assertEquals(1, trades[0].size());
    }
}
