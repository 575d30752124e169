/*
 * A value key for an order contract made of a type code, a normalized key kept in the superclass,
 * and a currency. Equality and hashing use only those three fields and leave out the expiry.
 * ofCurrency trims and upper-cases the currency, and ofSymbol trims the symbol; both give type
 * 127.
 */
package app.market;

import app.logging.StringUtils;

import app.base3.UpperCaseKey;

public class OrderContract extends UpperCaseKey {

  public int type;
  public String currency;
  /**
   * Stays Long.MAX_VALUE, the largest long, until withExpiry sets it.
   */
  public long expiryMillis = Long.MAX_VALUE;

  public OrderContract() {
    this(1, null, null);
  }

  public OrderContract(final int type, final String normalizedKey, final String currency) {
    super(normalizedKey);
    this.type = type;
    this.currency = currency;
  }

  public static OrderContract ofCurrency(final String currency) {
    return new OrderContract(127, null, StringUtils.nullToEmpty(currency).trim()
        .toUpperCase());
  }

  public static OrderContract ofType(final int type) {
    return new OrderContract(type, null, null);
  }

  public static OrderContract ofSymbol(final String symbol) {
    return new OrderContract(127, StringUtils.nullToEmpty(symbol).trim(), null);
  }

  public static OrderContract empty() {
    return new OrderContract();
  }

  /**
   * True for null, or when currency and key are both empty and type is positive, so empty() (type
   * 1) is blank but a contract with type 0 and nothing else set is not.
   */
  public static boolean isBlank(final OrderContract c) {
    return c == null || (StringUtils.isEmpty(c.currency) && StringUtils.isEmpty(c.normalizedKey) && c.type > 0);
  }

  public String getCurrency() {
    return currency;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof OrderContract)) {
      return false;
    }
    OrderContract that = (OrderContract) obj;
    return type == that.type && StringUtils.areEqual(normalizedKey, that.normalizedKey) &&
        StringUtils.areEqual(currency, that.currency);
  }

  @Override
  public int hashCode() {
    // The expiry is left out, so changing it with withExpiry never moves a contract already placed
    // in a hash set or map.
    return (type * 37) + (StringUtils.nullToEmpty(normalizedKey).hashCode() * 17) +
           (StringUtils.nullToEmpty(currency).hashCode() *  7);
  }

  public long getExpiry() {
    return expiryMillis;
  }

  /**
   * Changes this object and returns it instead of a copy, so it chains after a factory, as in
   * ofSymbol(s).withExpiry(t).
   */
  public OrderContract withExpiry(long expiryMillis) {
    this.expiryMillis = expiryMillis;
    return this;
  }

  public int getType() {
    return type;
  }
}
