package app.fenvenia;

import orders.OrderTypeToken;

/**
 * Wraps an order type token.
 * It is just a wrapper for meaningful {@linkplain #toString()}.
 */
public class OrderTypeItem {
  public OrderTypeToken token;

  public OrderTypeItem(OrderTypeToken t) {
    token = t;
  }

  public OrderTypeToken getToken() {
    return token;
  }

  /** No item, no token or the unknown type. */
  public static boolean isUndefined(OrderTypeItem item) {
    return item == null || item.token == null || item.token == OrderTypeToken.UNKNOWN;
  }

  @Override
  public String toString() {
    // A null token makes this throw NullPointerException.
    return token.getLabel();
  }
};
