package utils;

/**
 * The orders of a subscription by id, with the filter its callback listens through.
 */
public interface OrdersStorage {
    void setFilter(Filter2 filter);

    AccountKey getOrder(Object orderId);
}
