package portfolio;

/**
 * Position values with the prices that they were computed at.
 */
public interface AccountRelatedDataCallbackWrapper {
    String getPriceText();

    String getAltPriceText();
}
