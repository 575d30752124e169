package portfolio;

/**
 * The position of a contract in one trading session, with the price it is valued at.
 */
public class PositionEntry extends AccountSummaryData {

    public PositionEntry(AccountSummaryData data) {
        super(data);
    }

    public String price() {
        return getPriceText();
    }
}
