package utils;

/**
 * An entry of an order book (an order, an alert), as the order lists build their rows from.
 */
public interface OrderEntry {
}
