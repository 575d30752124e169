/*
 * Feeds quotes for two exchanges of one event contract into the records that Control holds, then
 * builds an EventContractSelector over both and checks which exchange it reports as selected. The
 * quotes are applied before the selector is asked, so its choice rests on the records those
 * updates filled.
 */
package atws.activity.orders.ecselector;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.marker.EventContractMultiExchangeParams;
import app.xml.tags.AlertFieldIds;
import control.Control;
import control.FixTagChangesSet;

/**
 * The best exchange of an event contract: at equal asks the one with the higher bid, and an
 * exchange that has no bid yet is not the best.
 */
@RunWith(RobolectricTestRunner.class)
public class EventContractSelectorTest {

    /**
     * Builds an update marked as an event contract, with the side field set to true and the given
     * yes ask, adds the yes bid only when bid is not null, and applies it to the record for
     * conidEx.
     */
    private static void quoteYes(String conidEx, String ask, String bid) {
        FixMessage update = new FixMessage("U");
        update.addField(AlertFieldIds.EVENT_CONTRACT.create(true));
        update.addField(AlertFieldIds.sideField.create(true));
        update.addField(AlertFieldIds.yesAskField.create(ask));
        if (bid != null) {
            update.addField(AlertFieldIds.yesBidField.create(bid));
        }
        Control.getInstance().getRecord(new ComboContract(conidEx), SecurityType.UNKNOWN, "0").applyMessage(update, new FixTagChangesSet());
    }

    @Test
    public void exchangeWithoutBidIsNotTheBest() {
        // Both exchanges ask 0.40, so only the bid can decide, and TWO gets no bid field at all.
        quoteYes("9001@ONE", "0.40", "0.38");
        quoteYes("9001@TWO", "0.40", null);
        EventContractSelector selector = new EventContractSelector(new EventContractMultiExchangeParams(Arrays.asList("9001@ONE", "9001@TWO"), null));
        assertEquals("ONE", selector.getSelectedRecord().getExchange());
    }
}
