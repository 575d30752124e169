package atws.contract.info;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;

public class ScannerResponseTest {

    /** A filter group without its optional name line keeps the scan type that follows its key. */
    @Test
    public void groupWithoutNameKeepsItsFirstEntry() {
        ScannerFilterGroup group = ScannerResponse.parseFilterGroup(Arrays.asList(
                new LineEntry(AlertFieldIds.INSTRUMENT.getId(), "STK"),
                new LineEntry(AlertFieldIds.SCAN_TYPE.getId(), "TOP_PERC_GAIN"),
                new LineEntry(AlertFieldIds.SCAN_TYPE.getId(), "MOST_ACTIVE")));
        assertEquals(2, group.getPrimaryList().size());
        assertEquals("TOP_PERC_GAIN", ((NamedValue) group.getPrimaryList().get(0)).getName());
    }
}
