/*
 * Order entry callback contract: price validation, order rules and panel access, submit, reset.
 */
package app.fenvenia;

import atws.shared.activity.orders.OrderSubmitHandler;

import orders.OrderRulesResponse;

public interface OrderEntryCallback {

  boolean validatePrice(double price);

  OrderRulesResponse getOrderRules();

  OrderSubmitHandler getOrderPanel();

  void onSubmit();

  void reset();
}
