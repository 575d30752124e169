package searchkeys;

import app.base3.UpperCaseKey;
import app.market.OrderContract;

/**
 * Turns what the user typed in a search into the key the order and trade lists filter by.
 */
public final class SearchKeyFactory {

    private SearchKeyFactory() {
    }

    /**
     * A symbol filter of the text.
     */
    public static UpperCaseKey fromText(String text) {
        return OrderContract.ofSymbol(text);
    }
}
