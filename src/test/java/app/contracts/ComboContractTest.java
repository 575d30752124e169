/*
 * Checks the exchange of a combo built from a key string, and that equality and hash code ignore
 * the letter case of the exchange.
 */
package app.contracts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComboContractTest {

    @Test
    public void exchangeComesFromTheComboKey() {
        // A combo made from a key string reports an empty exchange.
        assertEquals("", new ComboContract("28812380@SMART;SPY;USD;756733@ARCA/+1").getExchange());
    }

    @Test
    public void contractsEqualInAnyCaseHashAlike() {
        // These differ only in the case of the exchange, so they must be equal and, as equals
        // requires, hash alike.
        ComboContract upper = new ComboContract(265598, "ISLAND");
        ComboContract lower = new ComboContract(265598, "island");
        assertEquals(upper, lower);
        assertEquals(upper.hashCode(), lower.hashCode());
    }
}
