package orders;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class ExchangeRequest extends FixMessage {

    /**
     * Every request calls addNewId as it is built, so the factory methods below never add an id
     * themselves.
     */
    public ExchangeRequest() {
        super("EX");

        addNewId();
    }

    /**
     * Creates a request for the specified conidex.
     *
     * @param conidex The contract conidex
     * @return created request
     */
    public static ExchangeRequest createOrder(String conidex) {
        ExchangeRequest result = new ExchangeRequest();
        result.addField(AlertFieldIds.CONIDEX.create(conidex));
        return result;
    }

    /**
     * Same as createOrder, with the order flag set
     */
    public static ExchangeRequest createFlaggedOrder(String conidex) {
        // Reuses createOrder, so the flag field is always added after the conidex field.
        ExchangeRequest result = createOrder(conidex);
        result.addField(AlertFieldIds.ORDER_FLAG.create(true));
        return result;
    }
}
