/*
 * Checks how StyleResolver reads a row's padding field and its image field.
 */
package app.itemlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

@RunWith(RobolectricTestRunner.class)
public class StyleResolverTest {

    @Test
    public void rowWithOnlySecondPaddingAndTwoPopupImagesApplies() {
        FixMessage row = new FixMessage("U");
        // "/5" gives only the second padding, so x stays -1 and y becomes 5.
        row.addField(AlertFieldIds.PADDING.create("/5"));
        // Two images are separated by ';', each followed by "/P". The names are the parts before
        // the slash, and the image name taken is the last one, "down".
        row.addField(AlertFieldIds.IMAGE.create("up/P;down/P"));
        StyleResolver style = new StyleResolver(row, new HashMap());
        assertEquals(-1, style.getPaddingX());
        assertEquals(5, style.getPaddingY());
        assertArrayEquals(new String[] {"up", "down"}, style.getImage().toStringArray());
        assertEquals("down", style.getImageName());
    }
}
