package app.grid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class ColumnWidthLayoutTest {

    @Test
    public void singleMarginColumnTakesTheSpareWidth() {
        // One column of width 100 in a total of 300, with the flags as shown, gets all 300: the
        // 200 spare goes to it.
        ColumnWidthLayout layout = new ColumnWidthLayout(new ColumnWidthData(Arrays.asList(100), true, false), 300);
        assertEquals(Arrays.asList(300), layout.getItems());
    }
}
