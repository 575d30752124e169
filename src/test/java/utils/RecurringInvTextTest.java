package utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.shared.recurringinvestment.RecurringInvestment;

@RunWith(RobolectricTestRunner.class)
public class RecurringInvTextTest {

    /** An investment bought neither by shares nor by cash has no title, also beside a spanned symbol. */
    @Test
    public void otherPurchaseMethodWithSpannedSymbolGivesEmptyTitle() {
        RecurringInvestment inv = new Gson().fromJson(
                "{\"amount\":250,\"currency\":\"USD\",\"purchaseMethod\":\"UNITS\",\"frequency\":\"MONTHLY\"}", RecurringInvestment.class);
        assertEquals("", RecurringInvText.buildRecInvTitle(inv, new SpannableStringBuilder("AAPL")).toString());
    }
}
