package atws.activity.account;

/**
 * An entry of the portfolio ribbon (the account metrics strip above the portfolio).
 */
public interface IRibbonElement {

    /**
     * The kinds of ribbon entry; the id is the adapter's view type.
     */
    enum RibbonElementType {
        REGULAR(0),
        FUNDS_ON_HOLD(1),
        NLV_AND_PNL_METRICS(2);

        private final int id;

        RibbonElementType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    RibbonElementType getRibbonElementType();
}
